/*
 * Lists three scope values: database, user and none.
 */
package FenviZo;

enum ScopeType {
    DATABASE, USER, NONE
}
