package welroren.secsignerext;

import java.sql.SQLException;

/**
 * An error of a database write, which callers report apart from other SQL errors.
 */
public class DatabaseException extends SQLException {

  private static final long serialVersionUID = 1L;
}
