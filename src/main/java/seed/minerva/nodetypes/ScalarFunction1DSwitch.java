/*
 * Splits the input points at a switch position x0, evaluates func1 on the points below it and
 * func2 on the rest, then puts the results back in input order. x0 is either fixed (constructor or
 * setSwitchX) or read from the optional switchX connection, which may be a scalar node or an array
 * node whose last element is used. eval and getSwitchX call update() first, so updateState can
 * refresh x0 from switchX before it is used.
 */
package seed.minerva.nodetypes;

import java.lang.reflect.Field;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.StateFullNodeImpl;

public class ScalarFunction1DSwitch extends StateFullNodeImpl implements ScalarFunction1D { 

    ScalarFunction1D func1,func2;
    DoubleValue switchXVal;
    DoubleArray switchXArr;
    
    /**
     * NaN means x0 is not known yet, and updateState reads it from switchX. If nothing ever sets
     * it, x[i]<NaN is false for every point, so all points go to func2.
     */
    private double x0=Double.NaN;
  
    public ScalarFunction1DSwitch(String name) {
        super(name);
        addConnectionPoint(new ConnectionPoint("func1",ScalarFunction1D.class,false,getField("func1")));
        addConnectionPoint(new ConnectionPoint("func2",ScalarFunction1D.class,false,getField("func2")));
        // The true flag makes switchX optional. A DoubleValue parent fills switchXVal and a
        // DoubleArray parent fills switchXArr.
        addConnectionPoint(new ConnectionPoint("switchX",
                new Class[]{DoubleValue.class,DoubleArray.class},
                true,
                new Field[]{getField("switchXVal"),getField("switchXArr")}));
    }
   
    public ScalarFunction1DSwitch(GraphicalModel g, String name, ScalarFunction1D func1,ScalarFunction1D func2, DoubleValue switchX) {
        this(name);
        g.add(this);
        setConnection("func1",(Node)func1);
        setConnection("func2",(Node)func2);
        if (switchX!=null) {
            setConnection("switchX",(Node)switchX);
        }
    }

    /**
     * x0 is fixed here, and updateState only replaces it if a switchX connection is made and that
     * ancestor changes.
     */
    public ScalarFunction1DSwitch(GraphicalModel g, String name, ScalarFunction1D func1,ScalarFunction1D func2, double switchX) {
        this(name);
        g.add(this);
        setConnection("func1",(Node)func1);
        setConnection("func2",(Node)func2);
        this.x0=switchX;
    }

    /**Evaluates func1 for points below the switch position and func2 for the rest*/
    @Override
    public double[] eval(double[] x) {
        update();
        // fi records which function each point goes to (0 or 1), and pi records its index in that
        // function's sub-array, so results can be scattered back.
        int[] fi = new int[x.length];
        int[] pi = new int[x.length];
        int n1=0;
        int n2=0;
        double[] x1 = new double[x.length];
        double[] x2 = new double[x.length];
        for (int i=0;i<x.length;i++) {
            // The test is strict, so a point equal to x0 goes to func2. For x={0,1,2} and x0=1
            // this gives x1b={0}, x2b={1,2}, fi={0,1,1} and pi={0,0,1}.
            if (x[i]<x0) {
                fi[i]=0;
                pi[i]=n1;
                x1[n1]=x[i];
                n1++;
            } else {
                fi[i]=1;
                pi[i]=n2;
                x2[n2]=x[i];
                n2++;
            }
        }
        // The sub-arrays are trimmed to their exact counts, and both functions are called even
        // when one of them gets an empty array.
        double[] x1b = new double[n1];
        double[] x2b = new double[n2];
        java.lang.System.arraycopy(x1,0,x1b,0,n1);
        java.lang.System.arraycopy(x2,0,x2b,0,n2);
        double[][] retSplit = new double[][]{func1.eval(x1b),func2.eval(x2b)};
        double[] ret = new double[x.length];
        for (int i=0;i<x.length;i++) {
            // Each function must return as many values as it was given, because pi indexes into
            // its result.
            ret[i] = retSplit[fi[i]][pi[i]];
        }
        return ret;
    }

    public double getSwitchX() {
        update();
        return this.x0;
    }

    public void setSwitchX(double x0) {
        // A later update() overwrites this value only when switchX is connected and that ancestor
        // has changed.
        this.x0=x0; 
        setChanged("x0");
    }
    
    @Override
    public void updateState() {
        // The value is re-read only when x0 is still NaN or switchX changed, so a value set with
        // setSwitchX survives until then.
        if (switchXVal!=null && (Double.isNaN(this.x0) || isAncestorChanged("switchX"))) this.x0 = switchXVal.getDouble();
        if (switchXArr!=null && (Double.isNaN(this.x0) || isAncestorChanged("switchX"))) {
            double[] x = switchXArr.getDoubleArray();
            // For an array source, only the last element becomes the switch position.
            this.x0=x[x.length-1];
        }
    }

}
