package androidx.customview.poolingcontainer;

/** The view-tag ids that androidx.customview.poolingcontainer reads (no AAR ships its R). */
public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int is_pooling_container_tag = 0x7f07f040;
    public static int pooling_container_listener_holder_tag = 0x7f07f041;
  }
}
