/*
 * Storage contract for a catalog's questions: loading by id or source path, creating, saving,
 * deleting, numbering and cache clearing. QuestionSearcher delegates its reads, writes, new ids
 * and reindex path listing to it.
 */
package org.cytazo.testbench;

import org.openedit.Data;
import org.openedit.users.User;

public interface QuestionArchive
{
	public abstract Question getQuestionBySourcePath(String productId) throws Exception;

	public abstract Question getQuestion(String inProductId) throws Exception;

	public abstract void clear();

	public abstract void clearQuestion(Question inQuestion);

	public abstract void saveQuestion(Question inQuestion, User inUser) throws Exception;

	public abstract void saveQuestion(Question inQuestion) throws Exception;

	public abstract void deleteQuestion(Question inQuestion) throws Exception;

	/**
	 * QuestionSearcher.nextId returns this value as the id for new questions.
	 */
	String nextQuestionNumber() throws Exception;

	public abstract void setCatalogId(String inCatalogId);

	public abstract String getCatalogId();

	public abstract Question getQuestionById(String inId);

	public abstract Question createQuestion(String inName);

	public abstract String getQuestionsDataPath();

	public abstract Data createNewQuestion();
}
