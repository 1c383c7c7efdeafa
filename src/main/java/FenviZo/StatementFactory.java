/*
 * Turns a parsed ScriptElement into a Statement by testing its keyword against a chain of
 * statement classes, each with a static keyword matcher, and falling back to custom keywords
 * registered in KeywordRegistry. The new statement is stored on the element. If the parent
 * element's statement is a ContainerStatement, the element is added as its child, so a parent must
 * be parsed before its children for that link to form. An element that already holds a statement
 * is skipped, which keeps a second call from adding it to its parent twice.
 */
package FenviZo;

import java.util.Enumeration;

public class StatementFactory
{

    public StatementFactory() 
    {
    }

    /**
     * Returns the new statement, or null when the element was already parsed; an unknown keyword
     * raises a ScriptException tagged "rsb:parse" that carries the element.
     */
    public static Statement parseStatement(ScriptElement element)
        throws ScriptException
    {
        Statement statement = null;
        String keyword = element.getKeyword();
        // A non-null statement marks the element as done, so the method returns before any check
        // or linking.
        if(element.statement != null)
            return null;
        // This check uses the element's name, while the chain below tests getKeyword(), so an
        // element can pass here and still reach the final throw.
        if(!ScriptNames.isKeyword(element.getName()))
            throw new ScriptException("rsb:parse", "Could not recognize the keyword '" + element.getName() + "'. Please verify the keyword name.", element);
        // The first matcher that accepts the keyword wins, so if two matchers accept the same
        // keyword, moving a branch changes which class is built.
        if(ptc.keyword.matches(keyword))
            statement = new ptc(element);
        else
        if(uvc.keyword.matches(keyword))
            statement = new uvc(element);
        else
        if(vvc.keyword.matches(keyword))
            statement = new vvc(element);
        else
        if(wvc.keyword.matches(keyword))
            statement = new wvc(element);
        else
        if(zrc.keyword.matches(keyword))
            statement = new zrc(element);
        else
        if(csc.keyword.matches(keyword))
            statement = new csc(element);
        else
        if(usc.keyword.matches(keyword))
            statement = new usc(element);
        else
        if(dtc.keyword.matches(keyword))
            statement = new dtc(element);
        else
        if(juc.keyword.matches(keyword))
            statement = new juc(element);
        else
        if(ewc.keyword.matches(keyword))
            statement = new ewc(element);
        else
        if(nvc.keyword.matches(keyword))
            statement = new nvc(element);
        else
        if(mtc.keyword.matches(keyword))
            statement = new mtc(element);
        else
        if(ntc.keyword.matches(keyword))
            statement = new ntc(element);
        else
        if(puc.keyword.matches(keyword))
            statement = new puc(element);
        else
        if(xrc.keyword.matches(keyword))
            statement = new xrc(element);
        else
        if(tvc.keyword.matches(keyword))
            statement = new tvc(element);
        else
        if(asc.keyword.matches(keyword))
            statement = new asc(element);
        else
        if(kvc.keyword.matches(keyword))
            statement = new kvc(element);
        else
        if(rsc.keyword.matches(keyword))
            statement = new rsc(element);
        else
        if(vsc.keyword.matches(keyword))
            statement = new vsc(element);
        else
        if(wsc.keyword.matches(keyword))
            statement = new wsc(element);
        else
        if(vuc.keyword.matches(keyword))
            statement = new vuc(element);
        else
        if(uuc.keyword.matches(keyword))
            statement = new uuc(element);
        else
        if(ktc.keyword.matches(keyword))
            statement = new ktc(element);
        else
        if(awc.keyword.matches(keyword))
            statement = new awc(element);
        else
        if(ctc.keyword.matches(keyword))
            statement = new ctc(element);
        else
        if(bwc.keyword.matches(keyword))
            statement = new bwc(element);
        else
        if(dvc.keyword.matches(keyword))
            statement = new dvc(element);
        else
        if(bsc.keyword.matches(keyword))
            statement = new bsc(element);
        else
        if(nrc.keyword.matches(keyword))
            statement = new nrc(element);
        else
        if(fvc.keyword.matches(keyword))
        {
            // an attribute whose name starts with "op" selects the zrc statement instead
            boolean hasOpAttribute = false;
            // Scans the attributes until one name starts with "op", then stops early.
            for(Enumeration enumeration = element.attributes.elements(); enumeration.hasMoreElements();)
            {
                // Lower-casing makes the prefix test case-insensitive, so "OpCode" and "OPTIONS"
                // both count.
                String attributeName = ((ScriptAttribute)enumeration.nextElement()).getName().toLowerCase();
                if(attributeName.startsWith("op"))
                {
                    hasOpAttribute = true;
                    break;
                }
            }

            if(hasOpAttribute)
            {
                zrc opStatement = new zrc(element);
                // Flags the zrc statement as built through the fvc keyword with op attributes, not
                // through zrc's own keyword.
                opStatement.setOpAttributes(true);
                statement = opStatement;
            } else
            {
                statement = new fvc(element);
            }
        } else
        if(quc.keyword.matches(keyword))
            statement = new quc(element);
        else
        if(ksc.keyword.matches(keyword))
            statement = new ksc(element);
        else
        if(qsc.keyword.matches(keyword))
            statement = new qsc(element);
        else
        if(qvc.keyword.matches(keyword))
            statement = new qvc(element);
        else
        if(ltc.keyword.matches(keyword))
            statement = new ltc(element);
        else
        if(fwc.keyword.matches(keyword))
            statement = new fwc(element);
        else
        if(KeywordRegistry.getCustomKeywords().containsKey(keyword))
            statement = new CustomStatement(element);
        else
            throw new ScriptException("rsb:parse", "Could not recognize the keyword '" + keyword + "'. Please verify the keyword name.", element);
        // Stored before linking so the check at the top returns null for this element on any later
        // call.
        element.statement = statement;
        // Only container statements collect children; under any other parent, or with no parent,
        // the element stays unlinked.
        if(element.getParent() != null && (element.getParent().statement instanceof ContainerStatement))
            ((ContainerStatement)element.getParent().statement).addChild(element);
        // At this point the statement is never null, since every branch either assigns one or
        // throws.
        return statement;
    }
}
