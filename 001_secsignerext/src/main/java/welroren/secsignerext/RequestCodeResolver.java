package welroren.secsignerext;

import java.util.Map;

/**
 * Base of the handlers that serve a logged-in user's session; the connection registers the
 * handler in the request context while it is processed. It also maps the names of the legacy
 * 'request' parameter to their request codes.
 */
public abstract class RequestCodeResolver extends HttpRequest {

  /** The request names of the legacy API and their codes, named after the parameters each takes. */
  private static final Map<String, Integer> REQUEST_CODES = Map.ofEntries(
      Map.entry("Login", 3000), Map.entry("Logout", 4000),
      Map.entry("CheckSecSignId", 5000), Map.entry("CheckFileSize", 5001),
      Map.entry("GetFolders", 6000), Map.entry("GetFolderContent", 6001), Map.entry("GetFolderInfo", 6002),
      Map.entry("GetFolderTree", 6003), Map.entry("GetTrash", 6004), Map.entry("SetActions", 6005),
      Map.entry("EmptyFolder", 6006), Map.entry("GetDocumentInfo", 6007),
      Map.entry("GetDrafts", 6020), Map.entry("GetDraft", 6021), Map.entry("SaveDraft", 6022),
      Map.entry("DeleteDraft", 6023),
      Map.entry("GetContacts", 6050), Map.entry("AddContact", 6051), Map.entry("DeleteContact", 6052),
      Map.entry("SearchContacts", 6053), Map.entry("SetProfile", 6054), Map.entry("SetSettings", 6055),
      Map.entry("ChangePassword", 6056), Map.entry("GetUserInfo", 6057), Map.entry("GetSettings", 6058),
      Map.entry("GetGroups", 6070), Map.entry("CreateGroup", 6071), Map.entry("DeleteGroup", 6072),
      Map.entry("RenameGroup", 6073), Map.entry("AddGroupMembers", 6074), Map.entry("RemoveGroupMembers", 6075),
      Map.entry("UploadDocument", 6102), Map.entry("UploadAuthDocument", 6103), Map.entry("GetDocument", 6105),
      Map.entry("DeleteDocument", 6106), Map.entry("RestoreDocument", 6107), Map.entry("MoveDocument", 6108),
      Map.entry("CopyDocument", 6109), Map.entry("GetDocumentVersions", 6110), Map.entry("RenameDocument", 6111),
      Map.entry("LockDocument", 6112), Map.entry("UnlockDocument", 6113), Map.entry("SetLabel", 6160),
      Map.entry("CreateFolder", 6200), Map.entry("DeleteFolder", 6201), Map.entry("MoveFolder", 6202),
      Map.entry("CopyFolder", 6203), Map.entry("RenameFolder", 6205),
      Map.entry("SendMessage", 6300), Map.entry("GetMessage", 6301), Map.entry("DeleteMessage", 6302),
      Map.entry("RestoreMessage", 6303), Map.entry("MoveMessage", 6304), Map.entry("CopyMessage", 6305),
      Map.entry("GetNewMessages", 6306), Map.entry("MarkMessage", 6307), Map.entry("GetMessages", 6308),
      Map.entry("Search", 6400),
      Map.entry("GetNotes", 6500), Map.entry("AddNote", 6501), Map.entry("UpdateNote", 6502),
      Map.entry("DeleteNote", 6503),
      Map.entry("CreateSharedAccessLink", 7000), Map.entry("SendSharedAccessLink", 7001),
      Map.entry("DeleteSharedAccessLink", 7002), Map.entry("OpenSharedAccessLink", 7003),
      Map.entry("ShareFolder", 7100), Map.entry("UpdateFolderShare", 7101), Map.entry("GetFolderShares", 7102),
      Map.entry("AnswerInvitation", 7103), Map.entry("RemoveFolderShare", 7104), Map.entry("GetInvitations", 7105),
      Map.entry("GetHistory", 8000), Map.entry("RestoreHistory", 8001), Map.entry("ClearHistory", 8002),
      Map.entry("GetHistoryInfo", 8003),
      Map.entry("RequestAuthSession", 10001), Map.entry("GetAuthSessionState", 10002),
      Map.entry("CancelAuthSession", 10003), Map.entry("ResendActivationMail", 20002),
      Map.entry("UploadEncryptedDocument", 60000), Map.entry("GetEncryptedFolderContent", 60001));

  protected RequestCodeResolver(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
      ServiceFactory serviceFactory) {
    super(connection, params, path, orgId);
  }

  /** The request code of a legacy request name; -1 for an unknown name. */
  public static int resolve(String requestName) {
    return REQUEST_CODES.getOrDefault(requestName, -1);
  }
}
