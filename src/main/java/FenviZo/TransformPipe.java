package FenviZo;

import java.io.InputStream;
import java.util.Vector;

/** This class performs transformations on XML data chunks. 
 * It automatically transfers the results between each transformation.
 * Only the first Transform has to be supplied with input by the caller.
 */
class TransformPipe extends XmlPipeBase implements PipeOutputSink
{
	/** Create a TransformPipe object. */
	TransformPipe()
	{
		Q_();
	}

	/** Returns the number of XML processors in this pipe. */
	public int count()
	{
		return processors.size();
	}

	/** Adds an XML processor to the end of the pipe.
	 *	@param condition The condition handed to the processor.
	 *	@param encoding The integer setting handed to the processor.
	 */
	public void addProcessor(String condition, int encoding)
	{
		processors.add(new XmlProcessor(null, new Object()));
		// The processor is read back from the vector; its position (size - 1) is its stage index.
		XmlProcessor processor = (XmlProcessor)processors.get(processors.size() - 1);
		processor.a(this);
		processor.a(ag());
		// The stage index is what b(int, String) and a(int) receive back to find the next
		// processor. It must match the position in processors.
		processor.d(processors.size() - 1);
		processor.k(false);
		processor.c(encoding);
		processor.k(condition);
		if (processor.ag() != null) processor.j(true);
	}

	/** Adds a canonicalization transform to the end of the pipe, without keeping the original. */
	public void addTransform(String transformAlgorithm, String xslCondition, boolean failOnMissingInput, boolean selectNodes, String stylesheetPath)
	{
		addTransform(transformAlgorithm, xslCondition, failOnMissingInput, selectNodes, stylesheetPath, false);
	}

	/** Adds a canonicalization transform to the end of the pipe.
	 *	@param transformAlgorithm The name of the transform method, e.g. "C14N" or "EXC_C14N".
	 */
	public void addTransform(String transformAlgorithm, String xslCondition, boolean failOnMissingInput, boolean selectNodes, String stylesheetPath, 
		boolean keepOriginal)
	{
        // Create the transform processor and append it to the pipe.
        TransformProcessor transf = new TransformProcessor(this, new Object());
        processors.add(transf);
        transf = (TransformProcessor)processors.get(processors.size()-1);
        transf.a(this);
        // Same setup order as addProcessor: register this pipe as the sink, then set the stage
        // index from the position just appended.
        transf.a(ag());
        transf.d(processors.size() - 1);
        transf.k(false);
        transf.c(xslCondition);
        // An unsupported algorithm name throws here, after the processor has already been appended
        // to the pipe.
        transf.a(resolveMethod(transformAlgorithm));
        transf.a(failOnMissingInput);
        transf.b(selectNodes);
        transf.d(stylesheetPath);
        transf.c(keepOriginal);
		if (transf.ag() != null) transf.j(true);
    }


	/** Clears this TransformPipe of all its processors. */
	@Override
	public void a()
	{
		processors.clear();
		output.d();
	}

	/** Sends XML text to the pipe. 
	 * Input must be fed until a call with bFinal=true occurs.
	 * Then the output is available via getOutput.
	 */
	public void feedInput(String data, boolean bFinal)
	{
		// With no processors the input is dropped and the output buffer stays as it was.
		if (processors.size() > 0)
		{
			((XmlProcessor)processors.get(0)).b(data, bFinal);
		}
		if (bFinal)
		{
			logState();
		}
	}

	public void setInputText(String data)
	{
		// The output is reset before a complete input. feedInput never resets it, so chunked
		// feeding adds to whatever the buffer already holds.
		output.d();

		if (processors.size() > 0)
		{
			XmlProcessor pro = (XmlProcessor)processors.get(0);
			pro.r(data);
			pro.q();
		}
		logState();
	}

	public void setInputStream(InputStream stream)
	{
		output.d();

		if (processors.size() > 0)
		{
			XmlProcessor pro = (XmlProcessor)processors.get(0);
			pro.a(stream);
			pro.q();
		}
		logState();
	}

	/** An output option. After passing all processors the text can be retrieved here. */
	public String getOutput()
	{
		return output.b();
	}


	/** Called by a processor to send its output on to the next processor, or to the output buffer after the last one. */
	@Override
	public void b(int processorIndex, String data)
	{
		// processorIndex is the sending processor's index. With 3 processors, index 0 feeds 1, 1 feeds 2,
		// and 2 (count() - 1) writes to the output buffer.
		if (processorIndex < count() - 1)
		{
			((XmlProcessor)processors.get(processorIndex + 1)).b(data, false);
		}
		else
		{
			output.a(data);
		}
	}

	/** Called by a processor to signal the end of its input to the next processor. */
	@Override
	public void a(int processorIndex)
	{
		// The end signal from the last processor goes nowhere, because its data is already in the
		// output buffer.
		if (processorIndex < count() - 1)
		{
			((XmlProcessor)processors.get(processorIndex + 1)).b("", true);
		}
	}

	
	private int resolveMethod(String transformMethod)
	{
        // -1 is never returned: every name outside the six listed throws MarkupException 602 with
        // the name in the message.
        int outputFormat = -1;
        TextBuffer temp = new TextBuffer();
        temp.b(transformMethod);
        if (temp.d("EXC_C14N")) 
            outputFormat = 2;
        else if (temp.d("EXC_C14N_COMMENTS"))
            outputFormat = 3;
        else if (temp.d("C14N")) 
            outputFormat = 0;
        else if (temp.d("C14N_COMMENTS"))
            outputFormat = 1;
        else if (temp.d("C14N11"))
            outputFormat = 4;
        else if (temp.d("C14N11_COMMENTS"))
            outputFormat = 5;
        else // Not supported.
        {
            TextBuffer messageTemplate = new TextBuffer();
            messageTemplate.b("The transform method '{0}' is not supported.");
            messageTemplate.a("{0}", transformMethod);
            throw new MarkupException(602, messageTemplate.b());
        }
        return outputFormat;
		
	}

	/** Write the current state of the transformation to the log. */
	protected void logState()
	{
		
		if (ag() == null) return;
		int iProcessor;

		t(d("The pipe contains {0} XML processors.", processors.size()));
		for (iProcessor = 0; iProcessor < processors.size(); iProcessor++)
		{
			XmlProcessor pro = (XmlProcessor)processors.get(iProcessor);
			t(d("Input for processor {0}:", iProcessor));
			t(pro.s());
			pro.q("");
		}
		t("Output for the last processor:");
		t(output.b());
	}


	/** The XML processors passing the input/output of the transformation along. */
	protected Vector processors = new Vector();

	/** A buffer for the output of the last processor. */
	protected TextBuffer output = new TextBuffer();


}
