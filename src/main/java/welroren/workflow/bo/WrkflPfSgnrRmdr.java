/*
 * Counts the reminders sent for one portfolio step: signing reminders and inactive-portfolio
 * reminders, each with a counter and the time of the last one. Callers read and write each counter
 * and date through paired getters and setters.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * The reminders sent for a portfolio step (table WrkflPfSgnrRmdr): how many signing reminders and
 * inactive-portfolio reminders went out, and when the last ones did.
 */
public class WrkflPfSgnrRmdr extends BusinessObject {

  private Long workflPortfolioId;
  private Long workflPfStepId;
  private Integer signerReminderCount;
  private Date lastSignerReminder;
  private Integer inactiveReminderCount;
  private Date lastInactiveReminder;

  /**
   * The setter names differ from the fields they fill: setPortfolioId writes workflPortfolioId and
   * setStepId writes workflPfStepId.
   */
  public void setPortfolioId(Long workflPortfolioId) {
    this.workflPortfolioId = workflPortfolioId;
  }

  public void setStepId(Long workflPfStepId) {
    this.workflPfStepId = workflPfStepId;
  }

  /**
   * The counters are Integers that stay null until set, so a caller that increments them must
   * treat null as its own case.
   */
  public Integer getSignerReminderCount() {
    return signerReminderCount;
  }

  public void setSignerReminderCount(Integer signerReminderCount) {
    this.signerReminderCount = signerReminderCount;
  }

  public Date getLastSignerReminder() {
    return lastSignerReminder;
  }

  public void setLastSignerReminder(Date lastSignerReminder) {
    this.lastSignerReminder = lastSignerReminder;
  }

  public Integer getInactiveReminderCount() {
    return inactiveReminderCount;
  }

  public void setInactiveReminderCount(Integer inactiveReminderCount) {
    this.inactiveReminderCount = inactiveReminderCount;
  }

  public Date getLastInactiveReminder() {
    return lastInactiveReminder;
  }

  public void setLastInactiveReminder(Date lastInactiveReminder) {
    this.lastInactiveReminder = lastInactiveReminder;
  }
}
