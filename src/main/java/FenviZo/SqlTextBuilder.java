/*
 * Text builder over an optional TextSink that adds appendLine, which appends text and then a line
 * break.
 */
package FenviZo;

public class SqlTextBuilder extends TextBuilderBase {

    public SqlTextBuilder() {

        this(null);
    }

    public SqlTextBuilder(TextSink sink) {

        super(sink);
    }

    public void appendLine(String text) {

        append(text);
        newLine();
    }
}
