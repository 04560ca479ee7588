/*
 * Checks message building and parsing by writing XML as strings and passing it through
 * MessageXMLHelper, SubjectHelper, Response, Answer, GRHRequest and the rule requests. Each test
 * then compares child names or the shown bindings with the expected text. RegistryTest statically
 * imports the helpers root, bindings, show and names, so changing their output changes both
 * suites.
 */
package org.selvarix.eca.common.messages;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;
import org.selvarix.eca.common.Namespaces;
import org.selvarix.eca.common.util.SubjectHelper;
import org.selvarix.eca.common.util.VariableBindingsXMLHelper;
import org.selvarix.eca.common.util.XMLUtils;
import org.selvarix.eca.common.variables.VariableBinding;
import org.selvarix.eca.common.variables.VariableBindings;

public class MessagesTest {

	/**
	 * Declares the log prefix for the same URI as Namespaces.LOG_NS. It is spliced into start tags
	 * and into expected serialisations.
	 */
	static final String LOG = " xmlns:log=\"http://www.selvarix.org/eca/log#\"";

	/**
	 * Two tuples of different width. The first binds X=1 and binds Y to an element b, whose
	 * xmlns='' takes it out of the default log namespace that bindings adds; the second binds only
	 * X=3.
	 */
	static final String TUPLES = "<tuple><variable name='X'>1</variable><variable name='Y'><b xmlns=''>2</b></variable></tuple>"
			+ "<tuple><variable name='X'>3</variable></tuple>";

	public static Element root(String xml) {
		return XMLUtils.toDocument(xml).getRootElement();
	}

	/**
	 * @param tuples log:tuple elements, written without a prefix
	 */
	public static VariableBindings bindings(String tuples) {
		// The default namespace puts the unprefixed tuple and variable elements in the log
		// namespace, which toVariableBindings requires.
		return VariableBindingsXMLHelper.toVariableBindings(
				root("<variable-bindings xmlns='http://www.selvarix.org/eca/log#'>" + tuples + "</variable-bindings>"));
	}

	/**
	 * @return name=value of each binding, tuple by tuple
	 */
	public static String show(VariableBindings bindings) {
		// Built from List.toString, so for TUPLES this gives [[X=1, Y=<b>2</b>], [X=3]].
		List<String> tuples = new ArrayList<String>();
		for (int i = 0; i < bindings.getTuples().size(); i++) {
			List<String> row = new ArrayList<String>();
			for (VariableBinding b : bindings.getTuples().get(i).getBindings()) row.add(b.getName() + "=" + b.stringValue());
			tuples.add(row.toString());
		}
		return tuples.toString();
	}

	static String show(SubjectHelper s) {
		return s.rule + "|" + s.component + "|" + s.timestamp + "|" + s.salt;
	}

	public static List<String> names(Element e) {
		List<String> names = new ArrayList<String>();
		for (Object child : e.getChildren()) names.add(((Element) child).getName());
		return names;
	}

	@Test
	public void subjects() {
		// The subject is trimmed and split on '#'. Four parts fill every field, two parts fill
		// rule and component, and five parts leave every field null.
		assertEquals("r1|c|123|s", show(MessageXMLHelper.getMessageAttributes(root("<m><subject> r1#c#123#s </subject></m>"))));
		assertEquals("r|c|null|null", show(MessageXMLHelper.getMessageAttributes(root("<m><subject>r#c</subject></m>"))));
		assertEquals("null|null|null|null", show(MessageXMLHelper.getMessageAttributes(root("<m><subject>a#b#c#d#e</subject></m>"))));
		// A null subject gives rule "" while the other fields stay null.
		assertEquals("|null|null|null", show(SubjectHelper.fromString(null)));
		// Without a subject element, rule and salt come from attributes, and component and
		// timestamp come out empty rather than null.
		assertEquals("r|||s", show(MessageXMLHelper.getMessageAttributes(root("<m rule='r' salt='s'/>"))));
		Document answers = MessageXMLHelper.generateAnswers(XMLUtils.toDocument("<request><subject>r1#c#123#s</subject></request>"));
		assertEquals("r1|c|123|s", show(MessageXMLHelper.getMessageAttributes(answers)));
	}

	@Test
	public void requests() {
		Element part = root("<rule><query>q</query></rule>").getChild("query");
		Document doc = MessageXMLHelper.generateRequest(SubjectHelper.fromString("r#c"), part, bindings(TUPLES));
		// The part is still under its rule, so generateRequest copied it rather than moving it.
		assertEquals("rule", part.getParentElement().getName());
		Element request = MessageXMLHelper.getRequestElement(doc);
		assertEquals("[subject, query, variable-bindings]", names(request).toString());
		assertEquals("q", MessageXMLHelper.getQueryPart(request).getText());
		assertNull(MessageXMLHelper.getEventPart(request));
		assertEquals("[[X=1, Y=<b>2</b>], [X=3]]", show(MessageXMLHelper.getVariableBindings(request)));
		assertNull(MessageXMLHelper.getVariableBindings(part));
		assertNull(MessageXMLHelper.getRequestElement(null));
	}

	@Test
	public void answersJoinOneElement() {
		Document doc = MessageXMLHelper.generateAnswers(SubjectHelper.fromString("r"));
		Element source = root("<x>t<y/></x>");
		MessageXMLHelper.addAnswer(doc, source.getChild("y"), null);
		// The first answer sits directly under the root; adding more gathers all three answers
		// into one answers element beside subject.
		assertNotNull(doc.getRootElement().getChild("answer", Namespaces.LOG_NS));
		MessageXMLHelper.addAnswer(doc, source.getContent(), bindings(TUPLES));
		MessageXMLHelper.addAnswer(doc, 42, null);
		assertEquals("[subject, answers]", names(doc.getRootElement()).toString());
		// The source still holds its text and its y element, so the added content was copied.
		assertEquals(2, source.getContentSize());
		List<Element> answers = MessageXMLHelper.getAnswers(doc);
		assertEquals(3, answers.size());
		assertEquals("<log:result" + LOG + "><y /></log:result>", XMLUtils.toString(MessageXMLHelper.getResultPart(answers.get(0))));
		assertEquals("[result, variable-bindings]", names(answers.get(1)).toString());
		assertEquals("t<y />", XMLUtils.toString(MessageXMLHelper.getResultPart(answers.get(1)).getContent(), true));
		assertEquals("42", MessageXMLHelper.getResultPart(answers.get(2)).getText());
	}

	static List<String> results(String reply) {
		// Wraps a service reply in an answer document under the given subject. It then gives the
		// content of each answer's result, serialised without trimming.
		Document doc = MessageXMLHelper.toAnswerDocument(SubjectHelper.fromString("r#c"), reply);
		assertEquals("r#c", doc.getRootElement().getChildText("subject"));
		List<String> results = new ArrayList<String>();
		for (Element answer : MessageXMLHelper.getAnswers(doc)) {
			results.add(XMLUtils.toString(MessageXMLHelper.getResultPart(answer).getContent(), false));
		}
		return results;
	}

	@Test
	public void serviceRepliesBecomeAnswers() {
		// Blank text gives no answer, and a reply that holds log:answer keeps its results. Any
		// other root becomes one result, and whitespace-separated elements give one answer each.
		// Mixed text and elements stay in one result, and text that is not XML is kept escaped.
		assertEquals("[]", results("  ").toString());
		assertEquals("[<a />]", results("<response><subject>r#c</subject><log:answer" + LOG + "><log:result><a/></log:result></log:answer></response>").toString());
		assertEquals("[<other><a /></other>]", results("<other><a/></other>").toString());
		assertEquals("[<a />, <b />]", results(" <a/> <b/> ").toString());
		assertEquals("[t <a /> u]", results("t <a/> u").toString());
		assertEquals("[1 &lt; 2 &amp; 3]", results("1 < 2 & 3").toString());
	}

	@Test
	public void responseReadsWritesAndSplits() {
		Response one = Response.fromString("<response><reply-to>r</reply-to><subject>s#c</subject><log:answer" + LOG
				+ "><log:result><vu/></log:result><variable-bindings xmlns='http://www.selvarix.org/eca/log#'>"
				+ TUPLES + "</variable-bindings></log:answer></response>");
		assertEquals("r", one.getReplyTo());
		// getVariableUsageInfo gives the element inside the result, here vu; for the three-answer
		// response below it gives null.
		assertEquals("vu", one.getVariableUsageInfo().getName());
		assertEquals("[[X=1, Y=<b>2</b>], [X=3]]", show(one.getAnswers().get(0).getBindings()));
		Response back = Response.fromString(one.toString());
		// Serialising and reading back gives the same text, and the bindings survive the round
		// trip.
		assertEquals(one.toString(), back.toString());
		assertEquals("[[X=1, Y=<b>2</b>], [X=3]]", show(back.getAnswers().get(0).getBindings()));

		Response three = Response.fromString("<response><subject>s</subject><log:answers" + LOG + "><log:answer/>"
				+ "<log:answer><log:result>2</log:result></log:answer><log:answer/></log:answers></response>");
		assertNull(three.getVariableUsageInfo());
		back = Response.fromString(three.toString());
		assertEquals(3, back.getAnswers().size());
		assertEquals("2", back.getAnswers().get(1).getResultElement().getText());
		// Splitting gives one Response per answer; each keeps the subject and holds the very same
		// Answer object.
		List<Response> split = new ArrayList<Response>(three.splitResponses());
		assertEquals(3, split.size());
		assertEquals("s", split.get(1).getSubject());
		assertSame(three.getAnswers().get(1), split.get(1).getAnswers().get(0));
		assertNull(new Response("", "s", "text").splitResponses());
		assertNull(Response.fromString("<response>"));
		List<Answer> many = new ArrayList<Answer>(Collections.nCopies(100, new Answer()));
		assertEquals(100, Response.fromString(new Response("", "s", many).toString()).getAnswers().size());
	}

	@Test
	public void answerTakesResultAsBinding() {
		Answer answer = Answer.fromElement(root("<log:answer" + LOG + "><log:result>yes</log:result><log:variable-bindings>"
				+ "<log:tuple><log:variable name='X'>1</log:variable></log:tuple><log:tuple/></log:variable-bindings></log:answer>"));
		VariableBindings bindings = answer.getBindingsWithResult("R");
		// getBindingsWithResult binds the result text in every tuple of the answer's own bindings
		// and returns that same object.
		assertSame(answer.getBindings(), bindings);
		assertEquals("[[X=1, R=yes], [R=yes]]", show(bindings));
		// Without bindings, the result makes one tuple; with neither a result nor bindings, there
		// is no tuple.
		assertEquals("[[R=v]]", show(new Answer(root("<log:result" + LOG + ">v</log:result>"), null).getBindingsWithResult("R")));
		assertEquals("[]", show(new Answer().getBindingsWithResult("R")));
		assertSame(answer.getBindings(), answer.getBindingsIfResult("yes"));
		// getBindingsIfResult gives the bindings only when the result text matches, and empty
		// bindings otherwise.
		assertEquals("[]", show(answer.getBindingsIfResult("no")));
		// R is already bound from the call above. Binding X replaces X=1 in place in the first
		// tuple and is appended after R in the second.
		assertEquals("[[X=yes, R=yes], [R=yes, X=yes]]", show(answer.getBindingsWithResult("X")));
	}

	@Test
	public void grhRequestSendsAtomicSpecification() {
		GRHRequest request = new GRHRequest();
		request.setSender("me");
		request.setSubject("s");
		request.setReplyTo("rt");
		request.setBindings(bindings(TUPLES));
		// An Atomic part sends only its last child, spec2.
		request.setElement(root("<rule><Atomic><spec1/><spec2/></Atomic></rule>").getChild("Atomic"));
		Element root = root(request.toXML("body", "header", null));
		assertEquals("[sender, subject, spec2, variable-bindings]", names(root).toString());
		assertEquals("s", root.getChildText("subject"));
		request.setElement(root("<event>e</event>"));
		request.setSender(null);
		assertEquals("[reply-to, event, variable-bindings]", names(root(request.toXML("header", "body", null))).toString());
	}

	@Test
	public void ruleRequestsReadTheirParts() {
		RegisterRuleRequest register = RegisterRuleRequest.fromString("<register><subject>s</subject><rule id='1'><event/></rule></register>");
		// The rule is kept as serialised text. The deregister id is the trimmed subject, and a
		// missing password reads as null.
		assertEquals("<rule id=\"1\"><event /></rule>", register.getRule().getText());
		DeregisterRuleRequest deregister = DeregisterRuleRequest.fromString("<deregister><subject> r1 </subject><owner>me</owner></deregister>");
		assertEquals("r1", deregister.getId());
		assertEquals("me", deregister.getOwner());
		assertNull(deregister.getPassword());
	}
}
