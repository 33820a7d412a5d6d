package nl.evlavel.cheyenne.compiler.components;

/**
 * Content inside a STORAGE node, passed to the storage helper as its data.
 */
public class CheyenneNode_storagestatement extends CompilerNode {	
	public void WriteStart() {
		super.WriteStart();	
		// Find the enclosing STORAGE node to get its helper variable name
		CompilerNode lNode = this.iParentNode;
		// Walks upward until a STORAGE ancestor is found; with none, lNode becomes null and this
		// throws NullPointerException.
		while(!(lNode instanceof CheyenneNode_storage)) {
			lNode = lNode.iParentNode;
		}
		CheyenneNode_storage lParent = (CheyenneNode_storage)lNode;
				
		// Content is escaped here, unlike the attributes in STORAGE, so quotes in the body are
		// kept safely.
		write(lParent.iTextfileName + ".setData(" + "\"" + escapeString(iData) + "\");");

	}
	
	
	public void _Settings() {
		iCanContainMixedContent = false;
		iLiteralClass = "storagestatement";
	}
	
	protected String getResolveEscape() {
		return "NONE";
	}	
	

}
