package coil.base;

/** The view-tag ids that coil.base reads (no AAR ships its R). */
public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int coil_request_manager = 0x7f07f043;
  }
}
