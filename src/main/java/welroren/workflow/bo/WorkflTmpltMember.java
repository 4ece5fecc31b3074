package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * An editor or a user of a workflow template (table WorkflTmpltMember): the name of a user or of
 * a user group (userType "user" or "group"); editors change the template, users start workflows
 * with it.
 */
public class WorkflTmpltMember extends BusinessObject {

  public static final String EDITOR = "editor";
  public static final String USER = "user";

  private Long workflowId;
  private String memberRole;
  private String name;
  private String userType;

  public WorkflTmpltMember() {
  }

  public WorkflTmpltMember(Long workflowId, String memberRole) {
    this.workflowId = workflowId;
    this.memberRole = memberRole;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getUserType() {
    return userType;
  }

  public void setUserType(String userType) {
    this.userType = userType;
  }
}
