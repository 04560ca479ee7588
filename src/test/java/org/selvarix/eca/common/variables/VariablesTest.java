/*
 * Tests variable usages read from two XML forms (RDF with rdf:resource URIs, and plain
 * mars:variable-usage with mars:name) as well as XML variable bindings. The usage helper builds
 * the XML from type/variable pairs, and show prints the sorted positive, negative and input sets.
 * The tests check round trips, the combining operators, lookups and binding equality.
 */
package org.selvarix.eca.common.variables;

import static org.junit.Assert.*;
import static org.selvarix.eca.common.messages.MessagesTest.root;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.selvarix.eca.common.util.VariableBindingsXMLHelper;
import org.selvarix.eca.common.variables.VariableUsage.VarUsageTypes;

public class VariablesTest {

	static final String RDF = "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns:mars='http://www.selvarix.org/eca/mars#'>"
			+ "<rdf:Description>%s</rdf:Description></rdf:RDF>";
	static final String PURE = "<mars:variable-usage xmlns:mars='http://www.selvarix.org/eca/mars#'>%s</mars:variable-usage>";

	/**
	 * Arguments alternate between type and variable, so ("positive", "Y") in the PURE form yields
	 * mars:has-positive-variable with mars:name='Y'; an odd count indexes past the array's end.
	 */
	static VariableUsage usage(String form, String... typeAndVar) {
		String children = "";
		for (int i = 0; i < typeAndVar.length; i += 2) {
			children += "<mars:has-" + typeAndVar[i] + "-variable " + (form.equals(RDF) ? "rdf:resource" : "mars:name") + "='" + typeAndVar[i + 1] + "'/>";
		}
		return VariableUsage.fromXML(root(String.format(form, children)));
	}

	static String show(VariableUsage usage) {
		// TreeSet sorts each set, so the expected strings do not depend on iteration order.
		return new TreeSet<String>(usage.getVariables(VarUsageTypes.Positive)) + " " + new TreeSet<String>(usage.getVariables(VarUsageTypes.Negative))
				+ " " + new TreeSet<String>(usage.getVariables(VarUsageTypes.Input));
	}

	/**
	 * JUnit creates a new instance for each test, but tests still copy these first because the
	 * operators change their receiver.
	 */
	VariableUsage uris = usage(RDF, "positive", "http://v#X", "positive", "http://v/Y", "negative", "http://v#Z");
	VariableUsage names = usage(PURE, "positive", "Y", "negative", "X", "input", "I");

	@Test
	public void usageReadsAndWritesBothForms() {
		assertEquals("[http://v#X, http://v/Y] [http://v#Z] []", show(uris));
		assertEquals("RDF", uris.toXML().getName());
		assertEquals(show(uris), show(VariableUsage.fromXML(uris.toXML())));
		assertEquals("[Y] [X] [I]", show(names));
		assertEquals("variable-usage", names.toXML().getName());
		assertEquals(show(names), show(VariableUsage.fromXML(names.toXML())));
	}

	static VariableUsage copy(VariableUsage usage) {
		return (VariableUsage) usage.clone();
	}

	@Test
	public void usagesCombineInPureNames() {
		VariableUsage and = copy(uris);
		and.and(names);
		assertEquals("[X, Y] [X, Z] []", show(and));
		VariableUsage or = copy(uris);
		or.or(names);
		assertEquals("[Y] [X, Z] []", show(or));
		VariableUsage seq = usage(RDF, "positive", "http://v#X");
		seq.seq(usage(PURE, "positive", "Y", "negative", "X", "negative", "Y"));
		// The second part lists X and Y as negative, yet the expected result has no negatives
		// because both end up positive.
		assertEquals("[X, Y] [] []", show(seq));

		assertTrue(copy(uris).posCoversNeg(copy(names)));
		assertFalse(copy(names).posCoversNeg(copy(uris)));

		assertTrue(uris.containsAny(VarUsageTypes.Positive, Arrays.asList("X")));
		assertFalse(uris.containsAny(VarUsageTypes.Negative, Arrays.asList("X")));
		assertTrue(uris.containsAny(VarUsageTypes.Negative, Arrays.asList("http://v#Z")));
		assertEquals("[http://v#X, http://v/Y] [http://v#Z] []", show(uris));
		assertTrue(names.containsAny(VarUsageTypes.Negative, Arrays.asList("http://w#X")));
		assertFalse(names.containsAny(VarUsageTypes.Uses, Arrays.asList("X")));

		VariableUsage added = copy(uris);
		added.addVariables(VarUsageTypes.Negative, Arrays.asList("W"));
		assertEquals("[X, Y] [W, Z] []", show(added));
		VariableUsage removed = copy(uris);
		removed.removeFromAll(Arrays.asList("X", "Z"));
		assertEquals("[Y] [] []", show(removed));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void xmlBindingsCompareBySerialisedContent() {
		VariableBinding a = VariableBindingsXMLHelper.getVariableBinding(root("<v name='X'>t<b>1</b></v>"));
		VariableBinding b = VariableBindingsXMLHelper.getVariableBinding(root("<w name='X'>t<b>1</b></w>"));
		// The element name is ignored; the name attribute and content decide equality, as the next
		// two assertions show.
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertNotEquals(a, VariableBindingsXMLHelper.getVariableBinding(root("<v name='Y'>t<b>1</b></v>")));
		assertNotEquals(a, VariableBindingsXMLHelper.getVariableBinding(root("<v name='X'>t<b>2</b></v>")));
		VariableBinding clone = (VariableBinding) a.clone();
		assertEquals(a, clone);
		List<Object> nodes = (List<Object>) a.getValue(), cloned = (List<Object>) clone.getValue();
		// The clone copies each node instead of sharing it with the original.
		for (int i = 0; i < nodes.size(); i++) assertNotSame(nodes.get(i), cloned.get(i));
	}
}
