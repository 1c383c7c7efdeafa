/*
 * Renders a CREATE DATABASE statement as SQL text, adding an optional IF NOT EXISTS and a list of
 * quoted options, and formats a DBURL option through PropertyHelper.formatUrl with the writer's
 * settings.
 */
package FenviZo;

final class CreateDatabaseQuery extends StatementWriter
{
    @Override
    public String toSql()
    {
        if(!(statement instanceof CreateDatabaseStatement))
        {
            // Any other statement type yields an empty string instead of an error.
            return "";
        }
        CreateDatabaseStatement q = (CreateDatabaseStatement) statement;
        StringBuilder result = new StringBuilder().append("CREATE DATABASE ");
        if(q.isIfNotExists())
        {
            result.append("IF NOT EXISTS ");
        }
        result.append(q.getDatabaseName());
        // Example: options A=1 and B=x give "A = '1', B = 'x'"; a separator is added only before
        // the second and later options.
        StringBuilder opts = new StringBuilder();
        for(int i = 0;i < q.getOptionCount();i++)
        {
            if(opts.length() > 0)
            {
                opts.append(", ");
            }
            NameValuePair pair = q.getOption(i);
            opts.append(pair.name).append(" = '");
            if(PropertyHelper.isEqual("DBURL", pair.name))
            {
                opts.append(PropertyHelper.formatUrl((String) pair.value, settings));
            }
            else
            {
                opts.append(pair.value);
            }
            opts.append("'");
        }
        result.append(" ").append(opts.toString());
        return result.toString();
    }
}
