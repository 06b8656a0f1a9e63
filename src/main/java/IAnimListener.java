/**
 * Receives AnimThread timer ticks tagged with their request sequence.
 */
public interface IAnimListener {
  
  public void returnAnimEvent(long seq);
}
