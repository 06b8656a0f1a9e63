/**
 * Control-panel calls: status text, disabling animation, key-sequence notice.
 */
public interface ICtlPanel {
  
  public void setStatusMessage(String statusMessage);
  
  public void disableAnimation();
  
  public void notifySpecialKeySeq();
}
