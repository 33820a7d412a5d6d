package nl.evlavel.cheyenne.compiler.components;

import nl.evlavel.cheyenne.compiler.CheyenneCompiler;

import org.dom4j.Element;

/**
 * Stand-in for the Cheyenne compiler's node: one dialog XML element (or the text inside it) that
 * writes the Java statements of the generated dialog class.
 */
public abstract class CompilerNode {

	/** The element this node compiles; null for a text node */
	protected Element iXMLNode = null;

	/** The enclosing node */
	protected CompilerNode iParentNode = null;

	/** The text of a text node */
	protected String iData = null;

	/** Name of the generated file */
	protected String iFileName = null;

	/** Imports of the generated files */
	protected CheyenneCompiler.Imports iImports = null;

	/** Whether text may stand between the child elements */
	protected boolean iCanContainMixedContent = false;

	/** Node class (CheyenneNode_ + this name) that compiles the text inside this node */
	protected String iLiteralClass = null;

	/** Run-time function that takes the text */
	protected String iRTFunction = null;

	private CheyenneCompiler iCompiler = null;

	public void init(CheyenneCompiler pCompiler, Element pXMLNode, CompilerNode pParentNode) {
		iCompiler = pCompiler;
		iXMLNode = pXMLNode;
		iParentNode = pParentNode;
		iFileName = pCompiler.getFileName();
		iImports = pCompiler.getImports();
	}

	public CheyenneCompiler getCompiler() {
		return iCompiler;
	}

	public void setData(String pData) {
		iData = pData;
	}

	public String getLiteralClass() {
		return iLiteralClass;
	}

	public void _Settings() {
	}

	public void initSub() {
	}

	public void WriteStart() {
	}

	public void WriteEnd() {
	}

	protected void write(String pStatement) {
		iCompiler.write(pStatement);
	}

	/**
	 * The text as the content of a Java string literal.
	 */
	protected String escapeString(String pText) {
		return pText.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
	}
}
