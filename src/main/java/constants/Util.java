/*
 * Abstract holder of one static reset method whose body is empty, so calling it has no effect.
 */
package constants;

public abstract class Util {

    public static  void reset(){
    }

    }
