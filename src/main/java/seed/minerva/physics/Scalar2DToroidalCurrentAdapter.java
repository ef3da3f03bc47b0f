package seed.minerva.physics;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.NodeImpl;
import seed.minerva.nodetypes.ScalarFunction2D;

/** Adapts an {@link ScalarFunction2D} to return {@link ToroidalCurrent} , by letting other nodes ask for the toroidal current density for a certain point by calling toroidalCurrentDensity()*/
public class Scalar2DToroidalCurrentAdapter extends NodeImpl implements ToroidalCurrent {

    /**
     * Name used by the no-argument constructor.
     */
    public static final String defaultName = "Scalar2DToroidalCurrentAdapter";
    ScalarFunction2D f;

    public Scalar2DToroidalCurrentAdapter() {
        this(null,defaultName,null);
    }
     public Scalar2DToroidalCurrentAdapter(String name) {
        this(null,name,null);
    }
    /**
     * The graph and f may be null, and f can be connected later.
     */
    public Scalar2DToroidalCurrentAdapter(GraphicalModel g, String name, ScalarFunction2D f) {
        super(name);
        addConnectionPoint(new ConnectionPoint("f",ScalarFunction2D.class,false,getField("f")));
        if (g!=null) g.add(this);
        if (f!=null) setConnection("f",(Node)f);
    }

    @Override
    public double[] toroidalCurrentDensity(double[][] pos) {
        // pos[0] is the first argument and pos[2] the second. y is ignored, so the current depends
        // only on x and z.
        return f.eval(pos[0],pos[2]);
    }

}
