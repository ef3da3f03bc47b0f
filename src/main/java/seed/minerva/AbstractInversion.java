package seed.minerva;

/**
 * An inversion of a graphical model: each {@link #refine()} moves the model's free parameters
 * towards the inversion result.
 */
public abstract class AbstractInversion {

	protected GraphicalModel model;

	public AbstractInversion(GraphicalModel model) {
		this.model = model;
	}

	public GraphicalModel getModel() {
		return model;
	}

	/** One step of the inversion; the free parameters of the model are set to its result. */
	public abstract void refine();
}
