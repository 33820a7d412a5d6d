/*
 * Generates Java source for a storage block. WriteStart emits code that creates a helper object
 * under a per-node variable name, turns the id, filename, type, action and storage-id attributes
 * into setter calls, then calls start, and WriteEnd emits finish. _Settings must run first,
 * because it assigns the variable name that every emitted line uses. Nested statement nodes walk
 * up to this node to read that name.
 */
package nl.evlavel.cheyenne.compiler.components;

/**
 * STORAGE command node.
 * Implements the functionality of accessing storage resource. Can
 * read or write the file to the storage resource.
 */
public class CheyenneNode_storage extends CompilerNode {
	//Actions
	private String iAction = null;
	public static final String ACTION_READ = "load";
	public static final String ACTION_WRITE = "save";
	public static final String ACTION_DELETE = "delete";
	
	public void setAction(String pData) {
		// Lowercasing lets "SAVE" pass as "save"; a null argument fails here with
		// NullPointerException.
		pData = pData.toLowerCase();
		if(ACTION_READ.equals(pData) || ACTION_WRITE.equals(pData) || ACTION_DELETE.equals(pData)) {
			this.iAction = pData;
		}
		else {
			throw new IllegalArgumentException("Action is one of: " + ACTION_READ + " , " + ACTION_WRITE + " or " + ACTION_DELETE);
		}
	}
	public String getAction() { return iAction; }
	/**
	 * Both checks return false when no action is set or the action is delete.
	 */
	public boolean isWrite() { return  ACTION_WRITE.equals(iAction); }
	public boolean isRead() { return  ACTION_READ.equals(iAction); }
		
	//Id
	private String iId = null;
	public void setId(String pData) { this.iId = pData; }
	public String getId() { return this.iId; }
	
	/**
	 * Public so nested statement nodes can read the variable name for their setData calls.
	 */
	public String iTextfileName;
	
	public void WriteStart() {
		super.WriteStart();
		
		write("CheyenneHelper " + iTextfileName + " = new CheyenneHelper(this);");
		
		if(iXMLNode.attributeValue("id") != null) {
			write(iTextfileName + ".setId(\"" + iXMLNode.attributeValue("id").toString() + "\");");
		}
		if(iXMLNode.attributeValue("filename") != null) {
			write(iTextfileName + ".setFilename(\"" + iXMLNode.attributeValue("filename").toString() + "\");");
		}
		if(iXMLNode.attributeValue("type") != null) {
			write(iTextfileName + ".setType(\"" + iXMLNode.attributeValue("type").toString() + "\");");
		}
		if(iXMLNode.attributeValue("action") != null) {			
			// Validation runs before anything is emitted for the action, and the lowercased value
			// is what gets emitted: "Load" becomes setAction("load").
			setAction(iXMLNode.attributeValue("action").toString());
			write(iTextfileName + ".setAction(\"" + this.getAction() + "\");");
			
			if(iXMLNode.attributeValue("storage-id") != null) {
				write(iTextfileName + ".setStorageId(\"" + iXMLNode.attributeValue("storage-id") + "\");");
			}
		}
		else {
			// A missing action attribute stops generation for this node.
			throw new IllegalArgumentException("Action is one of: read, write or delete");
		}

		write(iTextfileName + ".start();");
	}
	
	public void WriteEnd() {
		// Emitted after the child content, so the children's setData calls land between start and
		// finish.
		write(iTextfileName + ".finish();");
		super.WriteEnd();
	}
	
	public void initSub() {
		super.initSub();
		iImports.add(iFileName,"nl.veltetra.cheyenne.ChyStorageProvider.CheyenneHelper");
	}
	
	public void _Settings() {
		iCanContainMixedContent = true;
		// The compiler-wide counter keeps variables distinct across nodes, for example lTextfile3
		// and lTextfile4.
		iTextfileName = "lTextfile" + getCompiler().getNextUniqueNodeCount();
		iLiteralClass = "storagestatement";
		iRTFunction = iLiteralClass + ".setData";
	}

	protected String getResolveEscape() {
		return "NONE";
	}
}
