package org.selvarix.eca.common.messages;

import static org.junit.Assert.*;

import org.junit.Test;
import org.selvarix.eca.common.util.XMLUtils;

public class MessagesTest {

	static final String LOG = " xmlns:log=\"http://www.selvarix.org/eca/log#\"";

	static final String BINDINGS = "<log:variable-bindings" + LOG + "><log:tuple><log:variable name=\"X\">1</log:variable>"
			+ "<log:variable name=\"Y\"><b>2</b></log:variable></log:tuple>"
			+ "<log:tuple><log:variable name=\"X\">3</log:variable></log:tuple></log:variable-bindings>";

	@Test
	public void responseReadsWritesAndSplits() {
		Response one = Response.fromString("<response><reply-to>r</reply-to><subject>s#c</subject><log:answer" + LOG
				+ "><log:result><vu/></log:result>" + BINDINGS + "</log:answer></response>");
		assertEquals("r", one.getReplyTo());
		assertEquals(1, one.getAnswers().size());
		assertEquals("vu", one.getVariableUsageInfo().getName());
		assertEquals("<b>2</b>", one.getAnswers().get(0).getBindings().getFirstTuple().getBindings().get(1).stringValue());

		Response back = Response.fromString(one.toString());
		assertEquals("s#c", back.getSubject());
		assertEquals(XMLUtils.toString(one.getAnswers().get(0).getResultElement()),
				XMLUtils.toString(back.getAnswers().get(0).getResultElement()));
		assertEquals(2, back.getAnswers().get(0).getBindings().getTuples().size());
		assertEquals(one.toString(), back.toString());
	}
}
