/*
 * Supplies a new DefaultSerializer as its context and builds a RendererAdapter around itself using
 * whatever handler was set when createWrapper runs.
 */
package FenviZo;

public class FormPanel extends ComponentBase
{
    private Renderer handler;

    public FormPanel(String path)
    {
        super(path);
    }

    public void setHandler(Renderer handler)
    {
        this.handler = handler;
    }

    @Override
    public Serializer createContext()
    {
        return new DefaultSerializer();
    }

    @Override
    public Renderer createWrapper()
    {
        return new RendererAdapter(this, handler);
    }
}
