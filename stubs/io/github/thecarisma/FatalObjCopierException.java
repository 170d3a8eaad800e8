// Stand-in for ObjCopier's exception (io.github.thecarisma), which no registry here serves.
package io.github.thecarisma;

public class FatalObjCopierException extends Exception {

    public FatalObjCopierException(Throwable cause)
    {
        super(cause);
    }
}
