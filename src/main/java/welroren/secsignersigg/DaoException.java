package welroren.secsignersigg;

/**
 * A row that a DAO must find is missing.
 */
public class DaoException extends Exception {

  private static final long serialVersionUID = 1L;

  public DaoException(String message) {
    super(message);
  }
}
