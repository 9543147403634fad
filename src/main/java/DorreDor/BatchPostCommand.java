package DorreDor;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POSTs the "postdata" property to $batch (boundary batch_ + "batchid") and emits one row per
 * response part: the entity's record when it returned one, and error_message when it failed.
 */
public class BatchPostCommand extends ODataCommand {
  public BatchPostCommand() {
    super("Posts a $batch request.");
  }

  protected void run() throws DataException {
    String answer = send("POST", serviceUrl + "$batch", properties.get("postdata"), "Content-Type",
        "multipart/mixed; boundary=batch_" + properties.get("batchid"));
    Matcher m = Pattern.compile("HTTP/1\\.[01] (\\d{3})[^\\n]*\\n(.*?)\\r?\\n\\r?\\n(.*?)(?=\\r?\\n--|$)", Pattern.DOTALL)
        .matcher(answer);
    while (m.find()) {
      int status = Integer.parseInt(m.group(1));
      String body = m.group(3).trim();
      RowData r = new RowData();
      if (status < 300 && body.length() > 0) {
        List<RowData> entries = parseEntries(body);
        if (!entries.isEmpty()) r = entries.get(0);
      }
      Matcher loc = Pattern.compile("(?im)^Location:\\s*(\\S+)").matcher(m.group(2));
      if (r.getValue("entry:id") == null && loc.find()) r.setValue("entry:id", loc.group(1));
      r.setValue("status", m.group(1));
      if (status >= 400) r.setValue("error_message", errorMessage(body));
      context.addRow(r);
    }
  }
}
