package welroren.secsignerext;

import java.util.List;

/**
 * History detail: notes that the history row records, joined.
 */
public class NoteList implements HistoryDetails {

  private final List<String> notes;

  public NoteList(List<String> notes) {
    this.notes = notes;
  }

  public List<String> getNotes() {
    return notes;
  }
}
