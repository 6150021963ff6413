package syritec.xml;

import java.io.InputStream;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import syritec.config.Config;
import syritec.error.DefaultMessage;
import syritec.error.FilePosition;
import syritec.error.FileRange;
import syritec.error.Location;
import syritec.error.Logger;
import syritec.error.UnresolvedMessageClass;
import syritec.io.Resource;
import syritec.io.ResourceGroup;
import syritec.tree.DFS;
import syritec.util.Pair;

/**
 * Input resource based on the Java XML library.  Has a simple-to-use validation system using an
 * XSD, if supplied.
 *
 */
public class Input extends syritec.io.Input implements Source
{
	/**
	 * XML loading class, used to load an XML file, verify it against a resource, and create the
	 * underlying Element representing the XML document.
	 *
	 */
	private static class Loader extends DefaultHandler implements ErrorHandler
	{
		/**
		 * Loads an XML file, given an input resource and an optional schema resource.
		 *
		 * @param _input - XML file resource.
		 * @param _schema - Schema resource, or null if no validation is required.
		 */
		public Loader(Resource _input, Resource _schema)
		{
			input = _input;

			SAXParserFactory factory = SAXParserFactory.newInstance();
			SchemaFactory schFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

			// XInclude is disabled and external entities and DTDs are turned off below, so parsing
			// only reads the given stream.
			factory.setXIncludeAware(false);

			schFactory.setErrorHandler(this);

			InputStream xml = input.getInputStream();
			InputStream xsd = (_schema == null? null : _schema.getInputStream());

			try
			{
				// This is set before anything that can throw, so the error message in the catch
				// can name the resource.
				resourceName = input.toString();

				// Validate
				if(xsd != null)
					factory.setSchema(schFactory.newSchema(
							new StreamSource(xsd)));

				// Do not resolve external entities or DTDs
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

				// Setup parser
				SAXParser parser = factory.newSAXParser();

				// Parse
				parser.parse(new InputSource(xml), this);

				// Close
				if(xml != null)
					xml.close();

				if(xsd != null)
					xsd.close();
			}
			catch(Exception e)
			{
				System.err.println("Exception during XML parsing! \"" + resourceName + "\" is not valid" +
						(xsd == null ? "!" : " according to \"" + _schema.toString() + "\"!"));
				e.printStackTrace(System.err);
				// The streams are closed on this path too; the file already failed, so a failure to close
				// adds nothing, and closing one already closed does nothing.
				try
				{
					if(xml != null)
						xml.close();
					if(xsd != null)
						xsd.close();
				}
				catch(java.io.IOException closing)
				{
				}
				// Null is what getElement() reports when parsing or validation fails. Traverse
				// then walks nothing and returns Stop.
				element = null;
			}
		}

		@Override public void setDocumentLocator(Locator _locator)
		{
			locator = _locator;
			lastPosition = new FilePosition(
				locator.getLineNumber(),
				locator.getColumnNumber(),
				input);
		}

		@Override public void startDocument() throws SAXException
		{
			lastPosition = new FilePosition(
				locator.getLineNumber(),
				locator.getColumnNumber(),
				input);
		}

		@Override public void endDocument() throws SAXException
		{
		}

		@Override public void startElement(String URI, String localName, String qualifiedName,
			Attributes attributes) throws SAXException
		{
			String type = localName;
			if(type.equals(""))
				type = qualifiedName;

			FilePosition currentPosition = new FilePosition(
				locator.getLineNumber(),
				locator.getColumnNumber(),
				input);

			// If a character data section, then create a CData node
			if(cdata != null)
			{
				// Text before a child tag is flushed as a CData of the current element before the
				// child is pushed. Text made only of whitespace creates no node.
				cdata = cdata.trim();
				if(!cdata.equals(""))
					new CData(element, cdata, cdataRange);

				cdata = null;
				cdataRange = null;
			}

			if(attributes != null)
			{
				String name = null;

				// Find name
				for(int i=0; i<attributes.getLength(); i++)
				{
					// Get attribute type
					String attributeName = attributes.getLocalName(i);
					if(attributeName.equals(""))
						attributeName = attributes.getQName(i);

					// If name, get the name
					if(attributeName.toLowerCase().equals("name"))
					{
						// The name attribute is matched case-insensitively. The last match wins,
						// and it also stays as an ordinary Attribute.
						name = new String(attributes.getValue(i).trim());
					}
				}

				// Creating the Element makes it the new current node. Attributes are attached to
				// it after that.
				element = new Element(name, element, type,
					new FileRange(lastPosition, currentPosition));

				// Create the attributes
				for(int i=0; i<attributes.getLength(); i++)
				{
					// Get attribute type
					String attributeName = attributes.getLocalName(i);
					if(attributeName.equals(""))
						attributeName = attributes.getQName(i);

					// Get the value
					String value = new String(attributes.getValue(i).trim());

					new Attribute(
						attributeName,
						element,
						value,
						new FileRange(lastPosition, currentPosition));
				}
			}
			else
			{
				element = new Element(null, element, type,
					new FileRange(lastPosition, currentPosition));
			}

			lastPosition = currentPosition;
		}

		@Override public void endElement(String URI, String localName, String qualifiedName)
			throws SAXException
		{
			if(cdata != null)
			{
				cdata = cdata.trim();
				if(!cdata.equals(""))
					new CData(element, cdata, cdataRange);

				cdata = null;
				cdataRange = null;
			}

			// The root is never popped, so after the document ends, element still holds the
			// top-level element.
			if(element.getParent() != null)
			{
				element = element.getParent();
			}

			// The next node's range begins at the end of this closing tag.
			lastPosition = new FilePosition(
				locator.getLineNumber(),
				locator.getColumnNumber(),
				input);
		}

		@Override public void characters(char [] buf, int offset, int len) throws SAXException
		{
			FilePosition currentPosition = new FilePosition(
				locator.getLineNumber(),
				locator.getColumnNumber(),
				input);

			// SAX may split one text run across several calls, so pieces are joined until the next
			// tag flushes them.
			if(cdata == null)
				cdata = new String(buf, offset, len);
			else
				cdata += new String(buf, offset, len);

			if(cdataRange == null)
				cdataRange = new FileRange(lastPosition, currentPosition);
			else
				cdataRange.merge(currentPosition);

			lastPosition = currentPosition;
		}

		/**
		 * Warnings are also escalated to exceptions, so any schema or parse diagnostic drops the
		 * whole document.
		 */
		@Override public void error(SAXParseException exception) throws SAXParseException
		{
			throw exception;
		}

		@Override public void fatalError(SAXParseException exception) throws SAXParseException
		{
			throw exception;
		}

		@Override public void warning(SAXParseException exception) throws SAXParseException
		{
			throw exception;
		}

		/**
		 * Accesses the loaded element.
		 *
		 * @return The loaded top-level element.
		 */
		public Element getElement()
		{
			return element;
		}

		private Locator locator = null;       // Locator used to identify file location

		private String resourceName = null;   // Name of the resource created by the input
		private FilePosition lastPosition = null; // Last position in the file reached
		private Resource input = null;        // Resource being loaded from

		private Element element = null;       // Top level element of the tree

		private String cdata = null;// Pending character data
		private FileRange cdataRange = null;  // FileRange associated with the CData object

	}
	private Resource schema = null;       // Resource to validate against

	/**
	 * Creates a simple XML input against the specified resource and schema file.
	 *
	 * {@inheritDoc}
	 */
	public Input(Resource _resource, Resource _schema)
	{
		super(_resource);

		schema = _schema;
	}

	/**
	 * Creates a simple XML input without validation.
	 *
	 * {@inheritDoc}
	 */
	public Input(Resource _resource)
	{
		super(_resource);
	}

	/**
	 * Sets the schema input.
	 *
	 * @param _schema - Schema to set.
	 */
	public void setSchema(Resource _schema)
	{
		schema = _schema;
	}

	/**
	 * Retrieves the input schema.
	 * @return The input schema.
	 */
	public Resource getSchema()
	{
		return schema;
	}

	@Override public syritec.tree.DFS.NextAction Traverse(
		DFS.Visitor<String, Node, Element, Attribute> visitor)
	{
		// The file is reparsed on each Traverse call. No tree is cached.
		Element root = new Loader(resource, schema).getElement();
		// A file that did not parse or failed its schema is not walked: Stop tells the caller.
		if(root == null)
			return syritec.tree.DFS.NextAction.Stop;
		return (new DFS.Default<String, Node, Element, Attribute>(
			root, Element.class, Attribute.class,
			false)).Traverse(visitor);
	}

	/**
	 * Traverses the input resource with the specified destination visitor.
	 *
	 * {@inheritDoc}
	 */
	@Override public boolean start(Config config, Map< String, Pair< Location, Object > > arguments, Logger logger,
		boolean debug, ResourceGroup inputGroup, syritec.Destination destination)
	{
		// Only XML destinations can visit this tree, so other destinations are logged and
		// rejected.
		if(!(destination instanceof Destination))
		{
			logger.log(new DefaultMessage(getLocation(),
				new UnresolvedMessageClass("TransformBadDestination"),
				destination.getClass(), getClass()));

			return false;
		}

		if(Traverse( (Destination) destination ) == syritec.tree.DFS.NextAction.Stop)
		{
			logger.log(new DefaultMessage(getLocation(),
				new UnresolvedMessageClass("XMLInputInvalid")));

			return false;
		}

		return true;
	}
}
