package OblaTro;

/**
 * Marks a container that shows tooltips (TipTarget).
 */
public interface run_prefix {
}
