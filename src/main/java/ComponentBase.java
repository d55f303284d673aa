/**
 * Interface for components that exchange messages.
 */
interface ComponentBase {
	/**
	 * Process a received message, which has been received from another
	 * component.
	 * 
	 * @param msg
	 * @throws Exception
	 */
	public void processMsg(KeyValueList msg) throws Exception;

}
