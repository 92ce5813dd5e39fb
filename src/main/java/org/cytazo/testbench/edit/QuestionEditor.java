package org.cytazo.testbench.edit;

/**
 * Editor of questions. TestBench only holds it as a type; it has no behaviour yet.
 */
public class QuestionEditor
{
}
