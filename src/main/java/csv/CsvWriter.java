package csv;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes one line a row, its fields joined by the separator. A quote of '\u0000' means no
 * quoting. Each row is flushed to the writer underneath, and a write error is thrown to the
 * caller.
 */
public class CsvWriter {
    private final Writer out;
    private final char separator;
    private final char quote;

    public CsvWriter(Writer writer, char separator, char quote) {
        this.out = writer;
        this.separator = separator;
        this.quote = quote;
    }

    public void writeRow(String[] row) throws IOException {
        for (int i = 0; i < row.length; i++) {
            if (i > 0) {
                out.write(separator);
            }
            if (quote == '\u0000') {
                out.write(row[i]);
            } else {
                String doubled = String.valueOf(quote) + quote;
                out.write(quote + row[i].replace(String.valueOf(quote), doubled) + quote);
            }
        }
        out.write('\n');
        out.flush();
    }
}
