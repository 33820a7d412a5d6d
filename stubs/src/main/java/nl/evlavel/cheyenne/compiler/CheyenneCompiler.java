package nl.evlavel.cheyenne.compiler;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import nl.evlavel.cheyenne.compiler.components.CompilerNode;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Stand-in for the Cheyenne dialog compiler: element &lt;x&gt; is compiled by node class
 * CheyenneNode_x, the text inside a node with a literal class by CheyenneNode_&lt;literal class&gt;.
 * Elements without a node class only pass their children on. main prints the imports and
 * statements that a dialog XML compiles to.
 */
public class CheyenneCompiler {

	private static final String NODE_PACKAGE = "nl.evlavel.cheyenne.compiler.components.CheyenneNode_";

	/**
	 * Classes imported by each generated file.
	 */
	public static class Imports {

		private final Map<String, Set<String>> iClasses = new LinkedHashMap<>();

		public void add(String pFileName, String pClass) {
			iClasses.computeIfAbsent(pFileName, k -> new LinkedHashSet<>()).add(pClass);
		}

		public Set<String> get(String pFileName) {
			return iClasses.getOrDefault(pFileName, new LinkedHashSet<>());
		}
	}

	private final String iFileName;

	private final Imports iImports = new Imports();

	private final StringBuilder iCode = new StringBuilder();

	private int iNodeCount = 0;

	public CheyenneCompiler(String pFileName) {
		iFileName = pFileName;
	}

	public static void main(String[] args) throws Exception {
		File lDialog = new File(args[0]);
		System.out.print(new CheyenneCompiler(lDialog.getName()).compile(new SAXReader().read(lDialog).getRootElement()));
	}

	public String compile(Element pRoot) throws ReflectiveOperationException {
		compile(pRoot, null);
		StringBuilder lResult = new StringBuilder();
		for (String lClass : iImports.get(iFileName)) {
			lResult.append("import ").append(lClass).append(";\n");
		}
		return lResult.append('\n').append(iCode).toString();
	}

	private void compile(Element pElement, CompilerNode pParent) throws ReflectiveOperationException {
		CompilerNode lNode = createNode(pElement.getName(), pElement, pParent);
		CompilerNode lOwner = lNode != null ? lNode : pParent;
		if (lNode != null) {
			lNode.WriteStart();
		}
		for (Node lChild : pElement.content()) {
			if (lChild instanceof Element) {
				compile((Element) lChild, lOwner);
			} else if (lChild.getNodeType() == Node.TEXT_NODE && !lChild.getText().isBlank() && lOwner != null && lOwner.getLiteralClass() != null) {
				CompilerNode lLiteral = createNode(lOwner.getLiteralClass(), null, lOwner);
				lLiteral.setData(lChild.getText().trim());
				lLiteral.WriteStart();
				lLiteral.WriteEnd();
			}
		}
		if (lNode != null) {
			lNode.WriteEnd();
		}
	}

	private CompilerNode createNode(String pName, Element pElement, CompilerNode pParent) throws ReflectiveOperationException {
		Class<?> lClass;
		try {
			lClass = Class.forName(NODE_PACKAGE + pName);
		} catch (ClassNotFoundException e) {
			return null;
		}
		CompilerNode lNode = (CompilerNode) lClass.getDeclaredConstructor().newInstance();
		lNode.init(this, pElement, pParent);
		lNode._Settings();
		lNode.initSub();
		return lNode;
	}

	public int getNextUniqueNodeCount() {
		return ++iNodeCount;
	}

	public String getFileName() {
		return iFileName;
	}

	public Imports getImports() {
		return iImports;
	}

	public void write(String pStatement) {
		iCode.append(pStatement).append('\n');
	}
}
