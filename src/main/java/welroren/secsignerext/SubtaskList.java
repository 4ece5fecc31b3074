package welroren.secsignerext;

import java.util.ArrayList;

/**
 * The subtasks of the external signer's wizard in their order, shown as the list of its steps.
 */
public class SubtaskList extends ArrayList<SubtaskItem> {

  private static final long serialVersionUID = 1L;

  /** The list as HTML: one item per subtask with its name, marked when finished. */
  public String render() {
    StringBuilder html = new StringBuilder("<ol class=\"subtasks\">");
    for (SubtaskItem item : this) {
      html.append("<li data-subtask=\"").append(StringUtil.escapeHtml(item.getName())).append('"')
          .append(item.isFinished() ? " class=\"finished\"" : "").append('>')
          .append(StringUtil.escapeHtml(item.getName())).append("</li>");
    }
    return html.append("</ol>").toString();
  }
}
