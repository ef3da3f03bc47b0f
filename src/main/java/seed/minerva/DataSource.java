package seed.minerva;

/** Marker for nodes that provide measured data. */
public interface DataSource {
}
