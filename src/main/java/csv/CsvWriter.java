package csv;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * Writes one line a row, its fields joined by the separator. A quote of '\u0000' means no
 * quoting. Each row is flushed to the writer underneath. Write errors are not thrown: the
 * writer's own flush or close reports them.
 */
public class CsvWriter {
    private final PrintWriter out;
    private final char separator;
    private final char quote;

    public CsvWriter(Writer writer, char separator, char quote) {
        this.out = new PrintWriter(writer);
        this.separator = separator;
        this.quote = quote;
    }

    public void writeRow(String[] row) {
        for (int i = 0; i < row.length; i++) {
            if (i > 0) {
                out.print(separator);
            }
            if (quote == '\u0000') {
                out.print(row[i]);
            } else {
                String doubled = String.valueOf(quote) + quote;
                out.print(quote + row[i].replace(String.valueOf(quote), doubled) + quote);
            }
        }
        out.print('\n');
        out.flush();
    }
}
