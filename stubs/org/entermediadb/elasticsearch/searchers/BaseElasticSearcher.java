// Stand-in for the host framework's index searcher: saving a record indexes it; the index entry is the
// JSON document that updateIndex(XContentBuilder, ...) writes (the record's fields, then whatever a
// subclass adds), kept in memory and searched as a SearchHitData.
package org.entermediadb.elasticsearch.searchers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.elasticsearch.common.Strings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.entermediadb.elasticsearch.SearchHitData;
import org.openedit.Data;
import org.openedit.OpenEditException;
import org.openedit.data.BaseData;
import org.openedit.data.BaseSearcher;
import org.openedit.data.PropertyDetails;
import org.openedit.users.User;

import com.fasterxml.jackson.databind.ObjectMapper;

public class BaseElasticSearcher extends BaseSearcher
{
	public void saveData(Data inData, User inUser)
	{
		ArrayList<Data> one = new ArrayList<Data>();
		one.add(inData);
		updateIndex(one, inUser);
	}

	public void updateIndex(Collection inRecords, User inUser)
	{
		PropertyDetails details = getPropertyDetails();
		ObjectMapper mapper = new ObjectMapper();
		for (Iterator iterator = inRecords.iterator(); iterator.hasNext();)
		{
			Data data = (Data) iterator.next();
			if (data.getId() == null)
			{
				data.setId(nextId());
			}
			try
			{
				XContentBuilder content = XContentFactory.jsonBuilder().startObject();
				updateIndex(content, data, details, inUser);
				content.endObject();
				Map fields = mapper.readValue(Strings.toString(content), LinkedHashMap.class);
				SearchHitData hit = new SearchHitData();
				hit.setProperties(fields);
				fieldRecords.put(hit.getId(), hit);
			}
			catch (IOException ex)
			{
				throw new OpenEditException(ex);
			}
		}
	}

	/** Writes the record's id, name, source path and every value; dates in the storage format. */
	protected void updateIndex(XContentBuilder inContent, Data inData, PropertyDetails inDetails, User inUser)
	{
		try
		{
			inContent.field("id", inData.getId());
			Map<String, Object> fields = new LinkedHashMap<String, Object>(inData.getProperties());
			fields.put("name", inData.getName());
			fields.put("sourcepath", inData.getSourcePath());
			for (Map.Entry<String, Object> entry : fields.entrySet())
			{
				Object value = entry.getValue();
				if (value == null || "id".equals(entry.getKey()))
				{
					continue;
				}
				if (value instanceof Collection || value instanceof Object[])
				{
					ArrayList<String> texts = new ArrayList<String>();
					for (Object one : value instanceof Collection ? (Collection) value : java.util.Arrays.asList((Object[]) value))
					{
						texts.add(BaseData.toText(one));
					}
					inContent.field(entry.getKey(), texts);
				}
				else if (value instanceof Number || value instanceof Boolean)
				{
					inContent.field(entry.getKey(), value);
				}
				else
				{
					inContent.field(entry.getKey(), BaseData.toText(value));
				}
			}
		}
		catch (IOException ex)
		{
			throw new OpenEditException(ex);
		}
	}

	/**
	 * This stub's empty body registers no field mappings anywhere, unlike the host framework's
	 * searcher, which sends them to the Elasticsearch index.
	 */
	public void putMappings()
	{
	}
}
