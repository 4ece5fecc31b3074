/*
 * Declares lookups of a user identity and the user's names by numeric ID. One overload takes a
 * checkValidUserId flag. A separate check method reports problems through ApiException.
 */
package welroren.secsignerext;

import java.sql.SQLException;

import welroren.user.bo.UserId;

public interface UserIdService {
    UserId getUserId(Long userId) throws ApiException;
    
    UserId getUserId(Long userId, boolean checkValidUserId) throws ApiException;

    void checkUserId(final UserId userId) throws ApiException;

    String getUserName(final Long userId) throws SQLException, ApiException, WorkflowException;

    String getUserFullName(final Long userIdId) throws SQLException, ApiException, WorkflowException;

}
