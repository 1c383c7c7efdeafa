/*
 * Parses a CREATE DATABASE or CREATE USER statement from the parser's tokens, keeping the object
 * kind and the parsed name; execute does nothing with them.
 */
package FenviZo;

final class CreateDatabaseOrUserStatement extends QueryCriteria {

    private ObjectKind kind;

    private String name;

    public CreateDatabaseOrUserStatement() {
        super(null);
    }

    public CreateDatabaseOrUserStatement(SqlParser parser)
            throws Exception {
        super(null);
        // The first token must be DATABASE or USER; any other token raises a parse error naming
        // that token and the parser's position.
        Token token = parser.nextToken();

        if (token.matches("DATABASE")) {
            this.kind = ObjectKind.DATABASE;
        } else if (token.matches("USER")) {
            this.kind = ObjectKind.USER;
        } else {
            throw parser.error(Messages.format("Unknown token {0} encountered during parsing at position {1}", token.text, Integer.valueOf(parser.getPosition())));
        }

        // IF is consumed only together with a following NOT EXISTS, which is required.
        if (parser.peekToken().matches("IF")) {
            parser.nextToken();
            parser.expect("NOT");
            parser.expect("EXISTS");
        }

        // The name is read after any IF NOT EXISTS clause, and the clause itself is not recorded.
        QualifiedName objectName = new QualifiedName(parser);
        objectName.parse();
        this.name = objectName.getName();
    }

    @Override
    public void execute(SqlConnection connection)
            throws Exception {
    }

    @Override
    public Object clone() {
        // The no-argument constructor leaves kind and name null, so both fields are copied here by
        // hand.
        CreateDatabaseOrUserStatement clone = new CreateDatabaseOrUserStatement();
        clone.kind = kind;
        clone.name = name;
        return clone;
    }
}
