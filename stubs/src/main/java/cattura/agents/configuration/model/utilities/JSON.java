package cattura.agents.configuration.model.utilities;

/**
 * Stand-in for the host program's second name of its JSON codec.
 */
public class JSON extends cattura.utils.parsing.JSON {
}
