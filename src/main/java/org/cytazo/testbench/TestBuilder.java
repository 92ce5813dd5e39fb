/*
 * Defines how a Test is created from a test bench and a plan.
 */
package org.cytazo.testbench;

public interface TestBuilder
{
	Test createTest( TestBench inTestbench, TestPlan inTestplan ) throws Exception;
	
}
