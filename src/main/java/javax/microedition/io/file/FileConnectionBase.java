package javax.microedition.io.file;

import javax.microedition.io.Progress;

/**
 * Adds nothing to Progress.
 */
public interface FileConnectionBase extends Progress
{
}
