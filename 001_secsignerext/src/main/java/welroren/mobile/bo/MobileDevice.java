package welroren.mobile.bo;

/**
 * A mobile device registered for a SecSign ID (table MobileDevice).
 */
public class MobileDevice {

  private final long id;
  private final String name;

  public MobileDevice(long id, String name) {
    this.id = id;
    this.name = name;
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}
