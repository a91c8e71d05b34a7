/*
 * Checked exception that carries an arbitrary object, the file content, alongside the usual
 * message and cause, so a handler can still use what was read. The content is set only through the
 * constructors and may be null.
 */
package com.welmerix.rubix.disk;

public class GetFileContentException extends Exception {

	private static final long serialVersionUID = -802566645224715907L;
	
	private Object fileContent;
	
	public GetFileContentException(Object fileContent) {
		super();
		setFileContent(fileContent);
	}
	
	public GetFileContentException(String message, Object fileContent) {
		super(message);
		setFileContent(fileContent);
	}
	
	public GetFileContentException(Throwable cause, Object fileContent) {
		super(cause);
		setFileContent(fileContent);
	}
	
	public GetFileContentException(String message, Throwable cause, Object fileContent) {
		super(message, cause);
		setFileContent(fileContent);
	}
	
	public Object getFileContent() {
		return fileContent;
	}
	
	private void setFileContent(Object fileContent) {
		this.fileContent = fileContent;
	}

}
