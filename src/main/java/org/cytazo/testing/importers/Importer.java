/*
 * One import step that loads data into the given test bench.
 */
package org.cytazo.testing.importers;

import org.cytazo.testbench.TestBench;

public interface Importer
{

	void convert(TestBench inTestBench) throws Exception;

}
