package q.rorbin.badgeview;

/*
   AUTO-GENERATED FILE.  DO NOT MODIFY.
*/
public final class R {
  private R() {}
  public static final class string {
    public static final int app_name=0x7f100031;
    private string() {}
  }
}
