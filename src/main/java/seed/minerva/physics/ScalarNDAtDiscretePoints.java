/*
 * Evaluates a connected ScalarND field at the points whose coordinates come from the x, y and z
 * array nodes, returning one value per point. The y connection is optional. When it is absent,
 * updateState builds a zero array as long as x, and getDoubleArray calls update() first so that
 * array exists before it is passed.
 */
package seed.minerva.physics;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.ScalarND;

public class ScalarNDAtDiscretePoints extends StateFullNodeImpl implements DoubleArray {

    ScalarND field;
    DoubleArray x;
    DoubleArray y; //optional - if not present we use a vector of 0
    DoubleArray z;

    /**
     * Holds the zeros used for y while y is unconnected. Its length matches x as read at the last
     * update.
     */
    double[] yvals;

    public ScalarNDAtDiscretePoints(GraphicalModel g,String name, ScalarND field, DoubleArray x, DoubleArray y, DoubleArray z) {
        super(name);
        addConnectionPoint(new ConnectionPoint("field",ScalarND.class,false,getField("field")));
        addConnectionPoint(new ConnectionPoint("x",DoubleArray.class,false,getField("x")));
        addConnectionPoint(new ConnectionPoint("y",DoubleArray.class,true,getField("y")));//optional connection
        addConnectionPoint(new ConnectionPoint("z",DoubleArray.class,false,getField("z")));
        if (g!=null) g.add(this);
        if (field!=null) setConnection("field",(Node)field);
        if (x!=null) setConnection("x",(Node)x);
        if (y!=null) setConnection("y",(Node)y);
        if (z!=null) setConnection("z",(Node)z);
    }

    public ScalarNDAtDiscretePoints(String name) {
        this(null,name,null,null,null,null);
    }

    public ScalarNDAtDiscretePoints() {
        this(null,"ScalarNDAtDiscretePoints",null,null,null,null);
    }

    @Override
    public double[] getDoubleArray() {
        update();
        // The coordinates are passed to the field as rows in [x, y, z] order.
        return field.eval(new double[][]{x.getDoubleArray(),y==null?yvals:y.getDoubleArray(),z.getDoubleArray()});
    }


    @Override
    public void updateState() {
        // This is reallocated on every update while y is unconnected, so its length follows x.
        // Java zero-fills new double arrays.
        if (y==null) yvals = new double[x.getDoubleArray().length];//yvals is all zeros
    }

}
