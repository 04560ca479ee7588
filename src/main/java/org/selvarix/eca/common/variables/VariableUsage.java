package org.selvarix.eca.common.variables;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jdom.Element;
import org.selvarix.eca.common.Namespaces;
import org.selvarix.eca.common.util.XMLUtils;

/**
 * Class that manages which variables are used in how for nodes of ASC.
 */
public class VariableUsage {
	public enum VarUsageTypes {
		Positive, Negative, Uses, Input, Output
	};

	private Set<String> positive = new HashSet<String>();
	private Set<String> negative = new HashSet<String>();
	private Set<String> input = new HashSet<String>();
	private Set<String> output = new HashSet<String>();
	/**
	 * Decides how incoming values are normalised and which XML form toXML writes.
	 */
	protected boolean containsPureNames = false;

	/**
	 * Constructor creating the variable usage from the XML-representation.
	 * 
	 * 
	 * @param element
	 * @return
	 */
	public static VariableUsage fromXML(Element element) {
		// depending on whether it's an old HierarchyElement or a new RDF-based
		// one we have to choose the correct way to parse.
		if (element.getName().equals("RDF"))
			return fromRDFXML(element);

		// Non-RDF form: each child's name selects the set and its "name" attribute gives the
		// variable. Children with other names are skipped.
		List<Element> el = element.getChildren();
		VariableUsage usage = new VariableUsage();
		usage.containsPureNames = true;
		for (Element e : el) {
			String type = e.getName();
			String var = XMLUtils.getAttributeValueAnyNS(e, "name");
			usage.containsPureNames = true;

			if (type.equals("has-positive-variable"))
				usage.positive.add(var);
			else if (type.equals("has-negative-variable"))
				usage.negative.add(var);
			else if (type.equals("has-input-variable"))
				usage.input.add(var);
			else if (type.equals("has-output-variable"))
				usage.output.add(var);
		}
		return usage;
	}

	/**
	 * Constructor creating the variable usage from the RDF-based
	 * XML-representation.
	 * 
	 * 
	 * @param element
	 * @return
	 */
	public static VariableUsage fromRDFXML(Element element) {
		VariableUsage usage = new VariableUsage();
		usage.containsPureNames = false;

		// Only rdf:Description children are read, and every one of them adds to the same instance.
		// The rdf:resource values are kept as full URIs.
		List<Element> descrs = element.getChildren("Description",
				Namespaces.RDF_NS);

		// TODO: this could be more elegant, now it works even with
		// multiple children in the RDF-element
		for (Element desc : descrs) {
			List<Element> el = desc.getChildren();
			for (Element e : el) {
				String type = e.getName();
				String var = e.getAttributeValue("resource", Namespaces.RDF_NS);

				if (type.equals("has-positive-variable"))
					usage.positive.add(var);
				else if (type.equals("has-negative-variable"))
					usage.negative.add(var);
				else if (type.equals("has-input-variable"))
					usage.input.add(var);
				else if (type.equals("has-output-variable"))
					usage.output.add(var);
			}
		}

		return usage;
	}

	/**
	 * @param type
	 *            The type of variable usage to get the variables for.
	 * @return The set of variables that are used in the above way.
	 */
	public Set<String> getVariables(VarUsageTypes type) {
		// Returns the live internal set, so changes by the caller affect this instance. For Uses,
		// a fresh empty set is returned and changes to it are lost.
		if (type.equals(VarUsageTypes.Positive))
			return positive;
		if (type.equals(VarUsageTypes.Negative))
			return negative;
		if (type.equals(VarUsageTypes.Input))
			return input;
		if (type.equals(VarUsageTypes.Output))
			return output;
		return new HashSet<String>();
	}

	/**
	 * @param type
	 *            The type that this variable has.
	 * @param var
	 *            The variable to add.
	 */
	public void addVariable(VarUsageTypes type, String var) {
		// In pure-names mode a URI is cut to its local name. In URI mode a value without '#' or
		// '/' switches the whole instance to pure names, so both forms never sit side by side.
		if (containsPureNames)
			var = varAsUriToName(var);
		else if (var.contains("#") || var.contains("/"))
			;// pass
		else {
			// there's something shorter than an URI, and we are not in
			// pure names mode, so we have to go to pure names mode...
			this.replaceAllByPureNames();
			this.containsPureNames = true;
		}

		if (type.equals(VarUsageTypes.Positive))
			positive.add(var);
		else if (type.equals(VarUsageTypes.Negative))
			negative.add(var);
		else if (type.equals(VarUsageTypes.Input))
			input.add(var);
		else if (type.equals(VarUsageTypes.Output))
			output.add(var);
	}

	/**
	 * @param type
	 *            The type that these variables have.
	 * @param vars
	 *            The variables to add.
	 */
	public void addVariables(VarUsageTypes type, Collection<String> vars) {
		// A single short name in the batch is enough to switch this instance to pure-names mode.
		Collection<String> tmp = new HashSet<String>();
		
		//check for right form
		if(! containsPureNames) {
			for (String s : vars)
				if (! s.contains("#") && ! s.contains("/"))
				containsPureNames = true;
			// as in addVariable, the stored URIs follow into pure-names mode
			if (containsPureNames) this.replaceAllByPureNames();
		}

		if (containsPureNames) {
			for (String s : vars)
				tmp.add(varAsUriToName(s));
		} else
			tmp = vars;

		if (type.equals(VarUsageTypes.Positive))
			positive.addAll(tmp);
		else if (type.equals(VarUsageTypes.Negative))
			negative.addAll(tmp);
		else if (type.equals(VarUsageTypes.Input))
			input.addAll(tmp);
		else if (type.equals(VarUsageTypes.Output))
			output.addAll(tmp);
	}

	/**
	 * Method that removes all positive variables from this instance and adds it
	 * to the negative ones.
	 */
	public void turnNegative() {
		this.negative.addAll(positive);
		this.positive.clear();
	}

	/**
	 * Method that combines this instance with an other one, i.e. the variables
	 * of the other instance are added to this instance.
	 * 
	 * @param other
	 *            The other instance.
	 */
	public void and(VariableUsage other) {
		// Unions positive and negative only; input and output are left unchanged. prepareToCombine
		// may first convert either side to pure names.
		this.prepareToCombine(other);

		this.positive.addAll(other.positive);
		this.negative.addAll(other.negative);
	}

	/**
	 * Method that cumulates this instance with an other one.
	 * 
	 * @param other
	 *            The other instance.
	 */
	public void or(VariableUsage other) {
		// A variable stays positive only if both branches bind it, while negatives are united. For
		// example, positive {X,Y} or {Y} gives {Y}.
		this.prepareToCombine(other);

		this.positive.retainAll(other.positive);
		this.negative.addAll(other.negative);
	}

	/**
	 * Combines a sequence of this instance and an other one (i.e. erases
	 * the negative variables of the other instance that are defined by this one).
	 * 
	 * @param other
	 *            The other instance.
	 */
	public void seq(VariableUsage other) {
		// Mutates other's sets. The first removeAll checks the negatives of this instance before they
		// grow. The second checks the positives after they have absorbed other's positives. For
		// example, this pos {X}, neg {} seq other pos {Y}, neg {X,Y} gives pos {X,Y}, neg {}.
		this.prepareToCombine(other);

		other.positive.removeAll(this.negative);
		this.positive.addAll(other.positive);

		other.negative.removeAll(this.positive);
		this.negative.addAll(other.negative);
	}

	/**
	 * @param other
	 *            The other VariableUsage object to test on.
	 * @return True if the positive variables of this instance cover those of
	 *         the negative ones of an other one, false otherwise.
	 */
	public boolean posCoversNeg(VariableUsage other) {
		// Destructive: other's negative set loses every variable covered here, even when the
		// result is false.
		this.prepareToCombine(other);
		other.negative.removeAll(this.positive);
		return (other.negative.isEmpty());
	}

	/**
	 * Method that removes all these variables from all types of this instance.
	 * 
	 * @param vars
	 */
	public void removeFromAll(Collection<String> vars) {
		Collection<String> tmp = new HashSet<String>();
		//check for right form
		if(! containsPureNames) {
			for (String s : vars)
				if (! s.contains("#") && ! s.contains("/"))
				containsPureNames = true;
			// as in addVariable, the stored URIs follow into pure-names mode
			if (containsPureNames) this.replaceAllByPureNames();
		}
		
		// Names are normalised the same way as on insertion, so URIs and local names meet in one
		// form before removal.
		if (containsPureNames) {
			for (String s : vars)
				tmp.add(varAsUriToName(s));
		}
		else 
			tmp = vars;
		
		this.positive.removeAll(tmp);
		this.negative.removeAll(tmp);
		this.input.removeAll(tmp);
		this.output.removeAll(tmp);
	}

	/**
	 * @param type
	 *            The type of usage to check.
	 * @param vars
	 *            The variables to compare to.
	 * @return True if one of the given variables is used in the given way, false
	 *         otherwise.
	 */
	public boolean containsAny(VarUsageTypes type, Collection<String> vars) {
		//if we have pure names in the other to compare but not in this, 
		//we have to compare against a pure-names copy of this.
		VariableUsage toCompare = this;
		Collection<String> tmp = vars;
		
		boolean applyPureNames = false;
		
		// A short name in vars forces the comparison onto a pure-names clone, which leaves this
		// instance and its mode unchanged.
		if (! containsPureNames) {
			for (String s : vars)
				if (! s.contains("#") && ! s.contains("/")) {
					applyPureNames = true;
					toCompare = (VariableUsage) this.clone();
					toCompare.replaceAllByPureNames();
					break;
				}
		}
		
		if (containsPureNames || applyPureNames) 
			tmp = varsAsUriToName(vars);
		
		// For Uses no branch matches, so the result is always false.
		for (String s : tmp) {
			if (type.equals(VarUsageTypes.Positive)) {
				if (toCompare.positive.contains(s))
					return true;
			} else if (type.equals(VarUsageTypes.Negative)) {
				if (toCompare.negative.contains(s))
					return true;
			} else if (type.equals(VarUsageTypes.Input)) {
				if (toCompare.input.contains(s))
					return true;
			} else if (type.equals(VarUsageTypes.Output)) {
				if (toCompare.output.contains(s))
					return true;
			}
		}

		return false;
	}

	/**
	 * Method for creating the XML-representation of this object.
	 * 
	 * Can create the format with pure names (such needed for ASC-nodes) or
	 * the RDF-based XML content if it's expected from other tools.
	 * 
	 * @return
	 */
	public Element toXML() {
		Element toReturn = null;

		// The pure-names form is read back by fromXML through its "name" attributes. The RDF form
		// has root "RDF", which fromXML hands to fromRDFXML.
		if (containsPureNames) {
			toReturn = new Element("variable-usage",
					org.selvarix.eca.common.Namespaces.MARS_NS);

			for (String var : positive) {
				Element e = new Element("has-positive-variable",
						org.selvarix.eca.common.Namespaces.MARS_NS);
				e.setAttribute("name", varAsUriToName(var),
						org.selvarix.eca.common.Namespaces.MARS_NS);
				toReturn.addContent(e);
			}

			for (String var : negative) {
				Element e = new Element("has-negative-variable",
						org.selvarix.eca.common.Namespaces.MARS_NS);
				e.setAttribute("name", varAsUriToName(var),
						org.selvarix.eca.common.Namespaces.MARS_NS);
				toReturn.addContent(e);
			}

			for (String var : input) {
				Element e = new Element("has-input-variable",
						org.selvarix.eca.common.Namespaces.MARS_NS);
				e.setAttribute("name", varAsUriToName(var),
						org.selvarix.eca.common.Namespaces.MARS_NS);
				toReturn.addContent(e);
			}

			for (String var : output) {
				Element e = new Element("has-output-variable",
						org.selvarix.eca.common.Namespaces.MARS_NS);
				e.setAttribute("name", varAsUriToName(var),
						org.selvarix.eca.common.Namespaces.MARS_NS);
				toReturn.addContent(e);
			}
		} else {
			// in this case we have to build the RDF-format describing this
			// business-logic
			toReturn = new Element("RDF",
					org.selvarix.eca.common.Namespaces.RDF_NS);
			toReturn.addNamespaceDeclaration(
					org.selvarix.eca.common.Namespaces.MARS_NS);

			Element descr = new Element("Description",
					org.selvarix.eca.common.Namespaces.RDF_NS);
			// TODO: set the resource for the "about"-attribute here.
			descr.setAttribute("about", "foo:blaSetResourceURIhere",
					org.selvarix.eca.common.Namespaces.RDF_NS);

			for (String var : positive) {
				Element e = new Element("has-positive-variable",
						org.selvarix.eca.common.Namespaces.MARS_NS);
				e.setAttribute("resource", var,
						org.selvarix.eca.common.Namespaces.RDF_NS);
				descr.addContent(e);
			}

			for (String var : negative) {
				Element e = new Element("has-negative-variable",
						org.selvarix.eca.common.Namespaces.MARS_NS);
				e.setAttribute("resource", var,
						org.selvarix.eca.common.Namespaces.RDF_NS);
				descr.addContent(e);
			}

			for (String var : input) {
				Element e = new Element("has-input-variable",
						org.selvarix.eca.common.Namespaces.MARS_NS);
				e.setAttribute("resource", var,
						org.selvarix.eca.common.Namespaces.RDF_NS);
				descr.addContent(e);
			}

			for (String var : output) {
				Element e = new Element("has-output-variable",
						org.selvarix.eca.common.Namespaces.MARS_NS);
				e.setAttribute("resource", var,
						org.selvarix.eca.common.Namespaces.RDF_NS);
				descr.addContent(e);
			}

			toReturn.addContent(descr);
		}

		return toReturn;
	}

	/**
	 * Method that replaces all variables by transforming them to pure names.
	 * May always be called independent of the expected usage.
	 */
	protected void replaceAllByPureNames() {
		VariableUsage tmp = new VariableUsage();
		for (String var : positive)
			tmp.addVariable(VarUsageTypes.Positive, varAsUriToName(var));
		for (String var : negative)
			tmp.addVariable(VarUsageTypes.Negative, varAsUriToName(var));
		for (String var : input)
			tmp.addVariable(VarUsageTypes.Input, varAsUriToName(var));
		for (String var : output)
			tmp.addVariable(VarUsageTypes.Output, varAsUriToName(var));

		this.positive = tmp.positive;
		this.negative = tmp.negative;
		this.input = tmp.input;
		this.output = tmp.output;
	}

	/**
	 * Method that needs to be called before two variable-usage objects are combined.
	 * It homogenizes the domains of the previous ones.
	 * 
	 * @param other
	 */
	protected void prepareToCombine(VariableUsage other) {
		// Afterwards both instances are in pure-names mode if either one was. Either instance may
		// be rewritten.
		if (other.containsPureNames && !this.containsPureNames) {
			this.replaceAllByPureNames();
			this.containsPureNames = true;
		}

		if (this.containsPureNames && !other.containsPureNames)
			other.replaceAllByPureNames();
	}

	/**
	 * Just a little method for getting a pure local-name of an eventual URI.
	 * 
	 * @param varuri
	 *            The variable URI.
	 * @return The local name.
	 */
	public static String varAsUriToName(String varuri) {
		if (varuri.contains("#"))
			return varuri.substring(varuri.lastIndexOf("#") + 1);
		if (varuri.contains("/"))
			return varuri.substring(varuri.lastIndexOf("/") + 1);

		return varuri;
	}

	/**
	 * Just a little method for getting a the local names of eventual URIs.
	 * 
	 * @param vars
	 *            The variables uris.
	 * @return The local names.
	 */
	public static List<String> varsAsUriToName(Collection<String> vars) {
		// Duplicate local names are kept, in the iteration order of vars.
		List<String> toReturn = new LinkedList<String>();
		for (String s : vars)
			toReturn.add(varAsUriToName(s));
		return toReturn;
	}
	

	@Override
	public String toString() {
		return XMLUtils.toString(toXML()) + "(purenames: " + containsPureNames + ")";
	}
	
	@Override
	public Object clone() {
		// The sets are copied, so the clone can be changed without touching this instance.
		VariableUsage vu = new VariableUsage();
		
		vu.containsPureNames = this.containsPureNames;
		vu.input = new HashSet<String>(this.input);
		vu.output = new HashSet<String>(this.output);
		vu.negative = new HashSet<String>(this.negative);
		vu.positive = new HashSet<String>(this.positive);

		return vu;
	}
}
