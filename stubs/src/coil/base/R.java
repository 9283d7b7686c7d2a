// Stand-in for the R class that an Android build generates for coil-base (this Maven build packages no library
// resources, so coil's view-tag id is missing at run time): the one id coil reads.
package coil.base;

public final class R {
    public static final class id {
        public static int coil_request_manager = 0x7f7f0001;
    }
}
