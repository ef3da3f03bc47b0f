/*
 * Computes arg1 minus arg2, where each argument may be connected as a scalar, an array or a
 * matrix. Whenever a parent is replaced, parentReplaced rebuilds the mode bit mask from the
 * non-null argument fields and picks the single interface the node exposes. getDouble,
 * getDoubleArray and getDoubleMatrix each handle only certain mode values and throw
 * MinervaRuntimeException for any other.
 */
package seed.minerva.nodetypes;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import seed.minerva.ConnectionPoint;
import seed.minerva.Graph;
import seed.minerva.MinervaRuntimeException;
import seed.minerva.Node;

/**Subtract two double functions from each other*/
public class Subtract extends BinaryOperator implements DoubleValue, DoubleArray, DoubleMatrix {

  DoubleValue ds_arg1,ds_arg2;
  DoubleArray dv_arg1,dv_arg2;
  DoubleMatrix dm_arg1,dm_arg2;
  
  /**
   * These are bit flags: arg1 uses 1, 2 and 4 and arg2 uses 8, 16 and 32, so a scalar arg1 with an
   * array arg2 gives mode 1+16=17.
   */
  final int D1=1;
  final int V1=2;
  final int M1=4;  
  final int D2=8;
  final int V2=16;
  final int M2=32;  
  int mode;
  
  public Subtract() {this(null,"-");}
  
  public Subtract(String name) {
    this(null,name);
  }
  
  public Subtract(Graph g, String name) {
    super(g, name);    
    addConnectionPoint(new ConnectionPoint("arg1",new Class[]{DoubleValue.class, DoubleArray.class, DoubleMatrix.class},false,new Field[]{getField("ds_arg1"),getField("dv_arg1"),getField("dm_arg1")}));
    addConnectionPoint(new ConnectionPoint("arg2",new Class[]{DoubleValue.class, DoubleArray.class, DoubleMatrix.class},false,new Field[]{getField("ds_arg2"),getField("dv_arg2"),getField("dm_arg2")}));    
  }
  
  @Override
  public void parentReplaced(ConnectionPoint connectionPoint, Node oldParent, Node newParent,Method newMethod) {
    super.parentReplaced(connectionPoint, oldParent, newParent, newMethod);
    //work out which class this node _must_ be
    mode=0;
    if (ds_arg1!=null) mode |= D1;
    if (dv_arg1!=null) mode |= V1;
    if (dm_arg1!=null) mode |= M1;    
    if (ds_arg2!=null) mode |= D2;
    if (dv_arg2!=null) mode |= V2;
    if (dm_arg2!=null) mode |= M2;    
    
    // Both scalars give DoubleValue. Otherwise any array gives DoubleArray, even alongside a
    // matrix. If neither case applies but a matrix is present, it gives DoubleMatrix. With no
    // arguments connected, the visible interfaces are left unchanged.
    if ((mode&D1)!=0 && (mode&D2)!=0) {//both are scalars
      this.setVisibleInterfaces(new Class[]{DoubleValue.class});
    } else if ((mode&V1)!=0 || (mode&V2)!=0) {//either is a vector
      this.setVisibleInterfaces(new Class[]{DoubleArray.class});      
    } else if ((mode&M1)!=0 || (mode&M2)!=0) {
      this.setVisibleInterfaces(new Class[]{DoubleMatrix.class});            
    }
  }
  
  @Override
  public double getDouble() {
    // Mode 9 is D1|D2, meaning both arguments are scalars.
    if (mode==9) {
      return ds_arg1.getDouble() - ds_arg2.getDouble();
    } else {
      throw new MinervaRuntimeException("This operator can not return a scalar value.");
    }
  }

  @Override
  public double[] getDoubleArray() {
    double[] d1;
    double[] d2;
    double[] ret;    
    // Only modes 17 (D1|V2), 10 (V1|D2) and 18 (V1|V2) produce an array. A mixed array and matrix
    // mode such as 2+32=34 is exposed as DoubleArray but reaches the throw below.
    if (mode==17) {//scalar minus vector, element wise
      double d = ds_arg1.getDouble();
      d2 = dv_arg2.getDoubleArray();
      ret = new double[d2.length];
      for (int i=0;i<ret.length;i++) {
        ret[i] = d -d2[i];
      }
      return ret;
      
    } else if (mode==10) {//vector minus scalar, element wise
      d1 = dv_arg1.getDoubleArray();
      double d = ds_arg2.getDouble();
      ret = new double[d1.length];
      for (int i=0;i<ret.length;i++) {
        ret[i] = d1[i]-d;
      }
      return ret;
      
    } else if (mode==18) {//vector elementwise subtraction
      d1=dv_arg1.getDoubleArray();
      d2=dv_arg2.getDoubleArray();
      // The result length comes from arg1, and d2 is read at the same indices.
      ret=new double[d1.length];
      for (int i=0;i<ret.length;i++) {
        ret[i] = d1[i]-d2[i];
      }
      return ret;        
    }
      throw new MinervaRuntimeException("This operator can not return a scalar value.");
  }

  @Override
  public double[][] getDoubleMatrix() {
    double[][] m1;
    double[][] m2;    
    double[][] ret;
    // Only modes 33 (D1|M2), 12 (M1|D2) and 36 (M1|M2) produce a matrix.
    if (mode==33) {//scalar minus matrix, element wise
      double d = ds_arg1.getDouble();
      m2=dm_arg2.getDoubleMatrix();
      // The shape is taken from row count and first-row length, so rows are assumed rectangular.
      // An empty outer array makes m2[0] throw ArrayIndexOutOfBoundsException.
      ret = new double[m2.length][m2[0].length];
      for (int i=0;i<ret.length;i++) {
        for (int j=0;j<ret[0].length;j++) {
          ret[i][j]  = d - m2[i][j];
        }
      }
      return ret;
      
    } else if (mode==12) {//matrix minus scalar, element wise
      m1=dm_arg1.getDoubleMatrix();
      double d = ds_arg2.getDouble();      
      ret = new double[m1.length][m1[0].length];
      for (int i=0;i<ret.length;i++) {
        for (int j=0;j<ret[0].length;j++) {
          ret[i][j]  = m1[i][j] - d;
        }
      }
      return ret;
    } else if (mode==36) {//matrix elementwise subtraction
      m1=dm_arg1.getDoubleMatrix();
      m2=dm_arg2.getDoubleMatrix();
      // Only row counts and first-row lengths are compared.
      if (m1.length !=m2.length  || m1[0].length!=m2[0].length) throw new MinervaRuntimeException("Matrices must be of the same size for elementwise multiplication");
      ret=new double[m1.length][m1[0].length];
      for (int i=0;i<ret.length;i++) {
        for (int j=0;j<ret[0].length;j++) {
          ret[i][j] = m1[i][j] - m2[i][j];
        }
      }
      return ret;        
    }
      throw new MinervaRuntimeException("This operator can not return a scalar value.");
  }
  
  
}
