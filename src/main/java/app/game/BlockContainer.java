/*
 * Keeps an ordered, growable list of child form nodes, builds it from XML by mapping tag names to
 * node types, and answers focus, name and identity queries by walking the tree depth first.
 * Children fill the front childCount slots of an array that doubles when full. Adding or inserting
 * a child sets its parent to this container. A subclass reader, such as TableRow's, calls
 * parseChild for each child start tag, so the tree is filled in document order.
 */
package app.game;

import java.io.IOException;
import java.util.Vector;
import xml.XmlReader;

public abstract class BlockContainer extends FormNode
{

    /**
     * Capacity may exceed childCount; only indexes below childCount hold live children, and slots
     * past it can be null or hold stale references.
     */
    public FormNode children[];
    public short                  childCount;
    
    /**
     * Depth of this node's start tag; stays -1 until a subclass reader records it to find its own
     * closing tag.
     */
    int depth = -1;

    /**
     * Pre-order walk: a focusable child is collected and not descended into, a non-focusable
     * container is searched recursively, and any other node is skipped. Passing null starts a new
     * vector, which is threaded through the recursion and returned.
     */
    public static Vector collectLeaves (BlockContainer container, Vector vector)
    {
        if (vector == null)
            vector = new Vector ();
        int childCount = container.childCount;

        for (int i = 0; i < childCount; i++)
        {
            FormNode child = container.getChild (i);

            if (child.isFocusable ())
                vector.addElement (child);
            else if (child instanceof BlockContainer)
                collectLeaves ((BlockContainer) child, vector);
        }

        return vector;
    }

    private void grow ()
    {
        FormNode temp[] = new FormNode[children.length << 1];
        System.arraycopy (children, 0, temp, 0, childCount);
        children = temp;
    }

    public BlockContainer ()
    {
        children = new FormNode[4];
        childCount = 0;
    }

    public final void insertChild (FormNode child, int index)
    {
        if (children.length <= childCount)
            grow ();

        // An index equal to childCount appends; a larger one is ignored.
        if (index > childCount)
            return;

        // Shifting runs from the end so no entry is overwritten before it moves: with childCount 3
        // and index 1, slot 2 moves to 3, then slot 1 to 2, and the child lands in slot 1.
        for (int i = childCount - 1; i >= index; i--)
            children[i + 1] = children[i];

        children[index] = child;

        child.parent = this;
        childCount++;
    }

    /**
     * The first name match in depth-first order wins. The replacement takes over the old node's
     * outerX and outerY.
     */
    public final boolean replaceById (String id, FormNode newChild)
    {
        if (id == null)
            return false;

        for (int i = 0; i < childCount; i++)
        {
            if (id.equals (children[i].name))
            {
                newChild.outerX = children[i].outerX;
                newChild.outerY = children[i].outerY;
                // The displaced node's parent field is left unchanged.
                children[i] = newChild;
                newChild.parent = this;
                return true;
            }
            else if (children[i] instanceof BlockContainer)
                if (((BlockContainer) children[i]).replaceById (id, newChild))
                    return true;
        }

        return false;
    }

    @Override
    public final FormNode findByName (String name)
    {
        // A null own name never matches; the first pre-order match, starting with this container,
        // is returned, or null when there is none.
        if (this.name != null && this.name.equals (name))
            return this;

        for (int i = 0; i < childCount; i++)
        {
            FormNode found = getChild (i).findByName (name);
            if (found != null)
                return found;
        }

        return null;
    }

    public final void removeChildAt (int index)
    {
        // Removal goes by reference through removeChild, so the first slot holding that same node
        // is dropped.
        if (index < children.length)
            removeChild (children[index]);
    }

    public final void addChild (FormNode child)
    {
        if (children.length <= childCount)
            grow ();

        children[childCount] = child;
        childCount++;

        child.parent = this;
    }

    public final void parseChild (XmlReader xmlParser) throws IOException
    {
        String tag = xmlParser.getName ();

        // Each new node gets this container as parent, reads its own content from the reader, and
        // is appended only afterwards. An unrecognized tag adds nothing and does not move the
        // reader.
        if (tag.equals ("br"))
        {
            BreakTag lineBreak = new BreakTag (this);
            lineBreak.readContent (xmlParser);
            addChild (lineBreak);
        }
        else if (tag.equals ("a"))
        {
            MenuItem menuItem = new MenuItem (this);
            menuItem.readContent (xmlParser);
            addChild (menuItem);
        }
        else if (tag.equals ("i"))
        {
            Image img = new Image (this);
            img.readContent (xmlParser);
            addChild (img);
        }
        else if (tag.equals ("tb"))
        {
            TableBox table = new TableBox (this);
            table.readContent (xmlParser);
            addChild (table);
        }
        else if (tag.equals ("tr"))
        {
            TableRow row = new TableRow (this);
            row.readContent (xmlParser);
            addChild (row);
        }
        else if (tag.equals ("td"))
        {
            TableCell cell = new TableCell (this);
            cell.readContent (xmlParser);
            addChild (cell);
        }
    }

    public final FormNode getChild (int index)
    {
        return childCount > index && index >= 0 ? children[index] : null;
    }

    public final void removeChild (FormNode child)
    {
        boolean removed = false;

        // Once the node is found, every later slot shifts left by one, and children before it that
        // are containers are searched recursively. With [A, B, C] and B removed, C moves to slot
        // 1, slot 2 takes whatever sat past the live prefix, and childCount drops to 2.
        for (int i = 0; i < childCount; i++)
            if (children[i] == child || removed)
            {
                if (i + 1 < children.length)
                    children[i] = children[i + 1];

                removed = true;
            }
            else if (children[i] instanceof BlockContainer)
                ((BlockContainer) children[i]).removeChild (child);

        if (removed)
            childCount--;
    }

    public final void addText (XmlReader xml)
    {
        String str = xml.getText ();

        if (str != null)
        {
            // Line breaks become spaces and the ends are trimmed, so newline, two spaces, Hello,
            // CR, LF becomes Hello; inner runs of spaces stay. Only non-empty text becomes a
            // titled MenuItem child.
            str = str.replace ('\n', ' ');
            str = str.replace ('\r', ' ');
            str = str.trim ();

            if (str.length () > 0)
            {
                MenuItem textElement = new MenuItem (this);
                textElement.setTitle (str);
                addChild (textElement);
            }
        }
    }

    public final int indexOf (FormNode child)
    {
        for (int i = 0; i < childCount; i++)
            if (children[i] == child)
                return i;

        return -1;
    }

    public final void clear ()
    {
        // The removed nodes keep their parent field.
        childCount = 0;
        children = new FormNode[4];
    }
}
