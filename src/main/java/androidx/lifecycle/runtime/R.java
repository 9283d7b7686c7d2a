package androidx.lifecycle.runtime;

/** The view-tag ids that androidx.lifecycle.runtime reads (no AAR ships its R). */
public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int view_tree_lifecycle_owner = 0x7f07f042;
  }
}
