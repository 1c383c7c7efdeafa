/*
 * Presents a multi-statement query as one cursor by forwarding to the cursor of the statement
 * currently running, which nextResult swaps for the next statement's cursor. Every failure is
 * rethrown wrapped as a CORE error. While there is no delegate, navigation returns false,
 * getColumns returns null, getColumnCount returns 0 and getRowCount returns -1.
 */
package FenviZo;

public class PipelineCursor implements RowCursor, RowSource {

	private QueryState query;
	private RowCursor delegate;

	public PipelineCursor(QueryState statement, RowCursor source)
			throws ApiException {
		query = statement;
		delegate = source;
	}

	// Closes the current cursor and runs the next pending statement, if there is one.
	@Override
	public boolean nextResult() throws ApiException {
		try {
			if (delegate != null) {
				delegate.close();
			}
			if (query.getStatement() != null) {
				query.getStatement().release();
			}
			if (query.isClosed() || !query.hasMoreStatements()) {
				return false;
			}
			ExecutableStatement stmt = query.getStatement();
			if (stmt == null) {
				// A pending statement that is null is an error rather than an end of results.
				throw ErrorBuilder.create(ErrorCategory.CORE,
						"No statement to execute.");
			}
			RowCursor rows = stmt.execute(query.getParameters());
			if (rows == null) {
				return false;
			}
			delegate = rows;
			return true;
		} catch (Exception ex) {
			throw ErrorBuilder.wrap(ex, ErrorCategory.CORE);
		}
	}

	@Override
	public boolean hasDataRowSet() {
		return delegate instanceof DataRowSet;
	}

	@Override
	public boolean next() throws ApiException {
		try {
			return delegate == null ? false : delegate.next();
		} catch (Exception ex) {
			throw ErrorBuilder.wrap(ex, ErrorCategory.CORE);
		}
	}

	@Override
	public boolean previous() throws ApiException {
		try {
			return delegate == null ? false : delegate.previous();
		} catch (Exception ex) {
			throw ErrorBuilder.wrap(ex, ErrorCategory.CORE);
		}
	}

	@Override
	public boolean moveTo(int position) throws ApiException {
		try {
			return delegate == null ? false : delegate.moveTo(position);
		} catch (Exception ex) {
			throw ErrorBuilder.wrap(ex, ErrorCategory.CORE);
		}
	}

	/**
	 * Closes the current cursor and then finishes the query, so the remaining statements never
	 * run.
	 */
	@Override
	public void close() throws ApiException {
		try {
			if (delegate != null) {
				delegate.close();
			}
			if (query != null) {
				query.finish();
			}
		} catch (Exception ex) {
			throw ErrorBuilder.wrap(ex, ErrorCategory.CORE);
		}
	}

	@Override
	public FieldMeta[] getColumns() throws ApiException {
		try {
			return delegate == null ? null : delegate.getColumns();
		} catch (Exception ex) {
			throw ErrorBuilder.wrap(ex, ErrorCategory.CORE);
		}
	}

	@Override
	public Object getValue(int index) throws ApiException {
		try {
			return delegate.getValue(index);
		} catch (Exception ex) {
			throw ErrorBuilder.wrap(ex, ErrorCategory.CORE);
		}
	}

	@Override
	public Object getValueAt(int row, int column) throws Exception {
		try {
			return delegate.getValueAt(row, column);
		} catch (Exception ex) {
			throw ErrorBuilder.wrap(ex, ErrorCategory.CORE);
		}
	}

	@Override
	public int getColumnCount() {
		if (delegate != null) {
			return delegate.getColumnCount();
		}
		return 0;
	}

	@Override
	public int getRowCount() throws Exception {
		if (delegate != null) {
			return delegate.getRowCount();
		}
		return -1;
	}

	@Override
	public void setObserver(RowObserver observer) {
		delegate.setObserver(observer);
	}

	public RowCursor getDelegate() {
		return delegate;
	}
}
