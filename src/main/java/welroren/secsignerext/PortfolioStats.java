package welroren.secsignerext;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * The figures of one portfolio that the signature portal statistics collect: its size in bytes,
 * and the number of its documents, signers and steps.
 */
public class PortfolioStats {

  private final WorkflPortfolio portfolio;
  private long size;
  private int numDocs;
  private int numSigners;
  private int numSteps;

  public PortfolioStats(WorkflPortfolio portfolio) {
    this.portfolio = portfolio;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public int getNumDocs() {
    return numDocs;
  }

  public void setNumDocs(int numDocs) {
    this.numDocs = numDocs;
  }

  public int getNumSigners() {
    return numSigners;
  }

  public void setNumSigners(int numSigners) {
    this.numSigners = numSigners;
  }

  public int getNumSteps() {
    return numSteps;
  }

  public void setNumSteps(int numSteps) {
    this.numSteps = numSteps;
  }
}
