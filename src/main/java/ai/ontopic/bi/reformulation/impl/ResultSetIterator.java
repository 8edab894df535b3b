/*
 * Walks a JDBC result set row by row and returns cell values in the order of a projection atom.
 * Each value is converted through a TypeConverter using the signature built by the superclass. The
 * constructor maps each projected position to a column of the result set. hasNext advances the
 * cursor and counts rows. getString reads the current row. close reports the row count and then
 * runs the supplied close action.
 */
package ai.ontopic.bi.reformulation.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedSet;

import ai.ontopic.bi.reformulation.api.QueryStatement;
import ai.ontopic.bi.reformulation.api.ReformulationCallback;
import ai.ontopic.bi.reformulation.api.TypeConverter;
import ai.ontopic.bi.reformulation.error.UnsupportedQueryException;
import it.unibz.inf.ontop.model.atom.DistinctVariableOnlyDataAtom;
import it.unibz.inf.ontop.model.term.Variable;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.utils.ImmutableCollectors;
import lombok.SneakyThrows;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

public final class ResultSetIterator extends AbstractReformulation implements QueryStatement {

  private final ResultSet rs;
  private final TypeConverter converter;
  private final ResultCloser closer;
  private final ReformulationCallback reporter;
  /**
   * Both keys and values are 1-based. For example, with sorted variables [a, b, c] and projection
   * (c, a), the map is {1→3, 2→1}.
   */
  private final ImmutableMap<Integer, Integer> columnIndexes;
  /**
   * Counts the rows reached by successful next() calls, so it holds the number of rows consumed
   * and not the size of the result set.
   */
  private final AtomicInteger rowCount;

  protected ResultSetIterator(
    ResultSet resultSet,
    ImmutableSortedSet<Variable> variables,
    ImmutableMap<Variable, DBTermType> termTypes,
    TypeConverter converter,
    DistinctVariableOnlyDataAtom atom,
    ResultCloser closer,
    ReformulationCallback reporter
  ) {
    super(termTypes, converter, atom);
    this.rs = resultSet;
    this.converter = converter;
    this.closer = closer;
    this.reporter = reporter;

    final var projectedVariables = atom.getArguments();

    // 1-based position in the projection -> 1-based column in the result set
    this.columnIndexes = IntStream.range(1, projectedVariables.size() + 1).boxed().collect(ImmutableCollectors.toMap(
      i -> i,
      i -> variables.asList().indexOf(projectedVariables.get(i - 1)) + 1
    ));

    // Starts at zero because no row has been read until hasNext is called.
    this.rowCount = new AtomicInteger(0);
  }

  @Override
  public final boolean hasNext() throws UnsupportedQueryException {
    try {
      // Every call moves the cursor forward one row, so callers must call hasNext exactly once per
      // row, before any getString call for that row.
      boolean hasNext = this.rs.next();
      if (hasNext) {
        rowCount.incrementAndGet();
      }
      return hasNext;

    } catch (SQLException e) {
      throw new UnsupportedQueryException(e);
    }
  }

  @Override
  public final void close() throws UnsupportedQueryException {
    // The count is reported before closing, so it is delivered even when the close action fails.
    reporter.onProgress(rowCount.get());

    try {
      // Any exception from the close action, checked or unchecked, is wrapped in an
      // UnsupportedQueryException.
      closer.close();
    } catch (Exception e) {
      throw new UnsupportedQueryException(e);
    }
  }

  @Override
  @SneakyThrows
  public final String getString(int index) {
    try {
      final var dbIndex = this.columnIndexes.get(index);

      // Positions outside 1..projection size are not keys of the map, so they are rejected here
      // instead of being passed to JDBC.
      if (dbIndex == null) {
        throw new UnsupportedQueryException("Not such an index: " + index);
      }

      // The raw string of the mapped column is converted with the type found at the same
      // projection position in the signature.
      return this.converter.convertName(this.rs.getString(dbIndex), super.signature.getTypesByPosition().get(index));

    } catch (SQLException e) {
      throw new UnsupportedQueryException(e);
    }
  }

}
