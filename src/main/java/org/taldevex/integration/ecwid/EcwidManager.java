/*
 * Connects a media archive's products, users and orders to an Ecwid store through its REST API.
 * The base URL, store id and access token come lazily from catalog settings of the MediaArchive,
 * which is found by catalog id through the ModuleManager, so both of those must be set before any
 * call. getProducts links remote products to local ones by sku, and addProduct and addAllProducts
 * push local products up. syncOrders reads remote orders and, for each buyer, creates or enables a
 * user, grants groups and enrolls them in classes through TestBench. Each request uses its own
 * HTTP client, and any status other than 200 is logged and ends that call.
 */
package org.taldevex.integration.ecwid;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.entermediadb.asset.MediaArchive;
import org.cytazo.testbench.TestBench;
import org.openedit.CatalogEnabled;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.store.Product;
import org.openedit.store.orders.OrderSearcher;
import org.openedit.store.search.ProductSearcher;
import org.openedit.users.Group;
import org.openedit.users.User;
import org.openedit.users.UserManager;
import org.openedit.users.UserSearcher;
import org.openedit.users.authenticate.PasswordGenerator;
import org.openedit.util.OutputFiller;

public class EcwidManager implements CatalogEnabled 
{
	private static final Log log  = LogFactory.getLog(EcwidManager.class);
	/**
	 * Catalog id used to look up the MediaArchive and TestBench beans, so it must be set before
	 * any method that reaches either.
	 */
	protected String fieldCatalogId;
	protected MediaArchive fieldMediaArchive;
	protected TestBench fieldTestBench;
	protected ModuleManager fieldModuleManager;
	protected OutputFiller filler = new OutputFiller();
	/**
	 * Cached connection settings: null means not read yet, so the next getter call reads them from
	 * the catalog settings.
	 */
	protected String fieldAccessToken;
	protected String fieldBaseUrl;
	
	protected String fieldStoreId;
	
	/**
	 * Reads the ecwidbaseurl setting on first use and caches it, and a value given through the
	 * setter is never overwritten. If the setting is absent the field stays null and is looked up
	 * again on every call.
	 */
	public String getBaseUrl()
	{
		if( fieldBaseUrl == null )
		{
			fieldBaseUrl = getMediaArchive().getCatalogSettingValue("ecwidbaseurl");
		}

		return fieldBaseUrl;
	}

	public void setBaseUrl(String inBaseUrl)
	{
		fieldBaseUrl = inBaseUrl;
	}

	/**
	 * Same lazy lookup as getBaseUrl, from the ecwidstoreid setting.
	 */
	public String getStoreId()
	{
		if( fieldStoreId == null )
		{
			fieldStoreId = getMediaArchive().getCatalogSettingValue("ecwidstoreid");
		}

		return fieldStoreId;
	}

	public void setStoreId(String inStoreId)
	{
		fieldStoreId = inStoreId;
	}

	/**
	 * Same lazy lookup, from the ecwidtoken setting; the token travels in each request URL as a
	 * query parameter.
	 */
	public String getAccessToken()
	{
		if( fieldAccessToken == null )
		{
			fieldAccessToken = getMediaArchive().getCatalogSettingValue("ecwidtoken");
		}

		return fieldAccessToken;
	}

	public void setAccessToken(String inAccessToken)
	{
		fieldAccessToken = inAccessToken;
	}

	
	public String getCatalogId() {
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId) {
		fieldCatalogId = inCatalogId;
	}



	
	
	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}
	
	/**
	 * Resolves the catalog's mediaArchive bean once and caches it, which needs the module manager
	 * and catalog id set first.
	 */
	protected MediaArchive getMediaArchive()
	{
		if (fieldMediaArchive == null)
		{
			fieldMediaArchive = (MediaArchive)getModuleManager().getBean(getCatalogId(), "mediaArchive");
		}
		return fieldMediaArchive;
	}



	/*
	 * Fetches the store's products and stores the Ecwid id on each matching
	 * local product (matched by sku) that has no Ecwid id yet.
	 */
	public JsonObject getProducts() throws Exception
	{
		// URL shape is base/store/products?token=..., so base B, store 42 and token T give
		// B/42/products?token=T.
		String url = getBaseUrl() + "/" + getStoreId() + "/products?token=" + getAccessToken() ;
		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpRequestBase httpmethod = null;

	    HttpResponse resp = httpclient.execute(new HttpGet(url));
	    // Only exactly 200 counts as success; any other status closes the client and returns null
	    // with no product updated.
	    if (resp.getStatusLine().getStatusCode() != 200 ) 
		{
			log.info("Ecwid Server error returned " + resp.getStatusLine().getStatusCode());
			httpclient.close();
			return null;
		}
		HttpEntity entity = resp.getEntity();
		// The body is read into a string before the client is closed, because the entity stream
		// belongs to the client's connection.
		String content = IOUtils.toString(entity.getContent());
		httpclient.close();

		JsonParser parser = new JsonParser();
		JsonElement elem = parser.parse(content);
		JsonObject json = elem.getAsJsonObject();

		// Each item must carry id and sku, and the sku is used directly as the local product id.
		JsonArray items = json.get("items").getAsJsonArray();
		Searcher searcher = getMediaArchive().getSearcher("product");
		
		for (Iterator iterator = items.iterator(); iterator.hasNext();)
		{
			JsonObject object = (JsonObject) iterator.next();
			String id = object.get("id").getAsString();
			String sku = object.get("sku").getAsString();
			Product p = (Product) searcher.searchById(sku);
			// Only products without an ecwidid are updated, so an existing link is never
			// overwritten; skus with no local product are skipped.
			if( p != null && p.get("ecwidid") == null)
			{
				p.setValue("ecwidid", id);
				searcher.saveData(p);
			}
			
		}

		// Returns the whole parsed response, not just its items.
		return json;
	}
	/**
	 * Pushes every catalog product in turn and saves each one afterwards, which persists the
	 * ecwidid that addProduct sets on newly created remote products. Products are saved even when
	 * addProduct returned null.
	 */
	public void addAllProducts() throws Exception
	{
		Searcher searcher = getMediaArchive().getSearcher("product");
		HitTracker hits = searcher.getAllHits();
		for (Iterator iterator = hits.iterator(); iterator.hasNext();)
		{
			Data product = (Data) iterator.next();
			
			// Hits are plain Data, so each one is reloaded as a Product before it can be turned
			// into JSON.
			Product p = (Product) searcher.searchById(product.getId());
			addProduct(p);
			getMediaArchive().getSearcher("product").saveData(p);

			
		}
	}
	public JsonObject addProduct(Product product) throws Exception 
	{
		/*
		 * Creates the product in Ecwid, or updates it when it already has an Ecwid id.
		 * On creation the returned id is set as the product's ecwidid.
		 */
		JsonObject json = createJsonObject(product);
		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpEntityEnclosingRequestBase method  = null;
		// No ecwidid means the product was never sent, so it is POSTed to the collection URL;
		// otherwise it is PUT to its own URL built from the ecwidid.
		if( product.get("ecwidid") == null)
		{
			String url = getBaseUrl() + "/" + getStoreId() + "/products?token=" + getAccessToken() ;
			method = new HttpPost(url);
			method.setEntity(new StringEntity(json.toString(), "UTF-8"));

		}
		else
		{
			String url = getBaseUrl() + "/" + getStoreId() + "/products/" + product.get("ecwidid") + "?token=" + getAccessToken() ;

			method  = new HttpPut(url);
			method.setEntity( new StringEntity(json.toString(), 
					"UTF-8"));
		}

		method.setHeader("Accept", "application/json");
		method.setHeader("Content-type", "application/json");
		method.setHeader( "content-type", "application/json" );

		HttpResponse resp = httpclient.execute(method);
		// A non-200 reply, on create or update, logs the status and body and returns null, leaving
		// ecwidid untouched.
		if (resp.getStatusLine().getStatusCode() != 200 ) 
		{
			log.info("Google Server error returned " + resp.getStatusLine().getStatusCode() + ":" + resp.getStatusLine().getReasonPhrase());
			String returned = EntityUtils.toString(resp.getEntity());
			httpclient.close();
			log.error(returned);
			return null;
		}
		HttpEntity entity = resp.getEntity();
		JsonParser parser = new JsonParser();

		String content = IOUtils.toString(entity.getContent());
		httpclient.close();
		JsonElement elem = parser.parse(content);
		
		// Only a create fills ecwidid, from the response id; the change is made in memory only, so
		// the caller must save the product.
		if(product.get("ecwidid") == null)
		{
			product.setValue("ecwidid", elem.getAsJsonObject().get("id").getAsString());
		}
		return  elem.getAsJsonObject();
	}
	/**
	 * Maps a product to the request body: sku is the local id, description comes from the descrip
	 * field, stock is unlimited, shipping is off and the product is enabled. Prices are added only
	 * when set, so a product with your price 9.5 and no retail price gets price 9.5 and no
	 * compareToPrice.
	 */
	private JsonObject createJsonObject(Product inProduct)
	{
		JsonObject json = new JsonObject();
		json.addProperty("sku", inProduct.getId());
		json.addProperty("description", inProduct.get("descrip"));
		json.addProperty("unlimited", true);
		if ( inProduct.getRetailPrice() != null)
		{
			json.addProperty("compareToPrice", inProduct.getRetailPrice().doubleValue());
		}
		if ( inProduct.getYourPrice() != null)
		{
			json.addProperty("price", inProduct.getYourPrice().doubleValue());
		}
		
		// The remote id is included only for products that are already linked.
		if(inProduct.get("ecwidid") != null)
		{
			json.addProperty("id", inProduct.get("ecwidid"));
		}

		json.addProperty("isShippingRequired", false);
		json.addProperty("enabled", true);

		
		
		
		json.addProperty("name", inProduct.getName());
		
		
		return json;
	}

	/**
	 * For each order, finds or creates the buyer by email, then applies each purchased product:
	 * its group, its college group plus the organization property, and enrollment as student in
	 * every class in classlist. User changes are saved once per order at the end, while missing
	 * groups are created and saved as soon as they are met.
	 */
	public void syncOrders() throws Exception
	{
		//check for orders
		String url = getBaseUrl() + "/" + getStoreId() + "/orders?token=" + getAccessToken() ;
		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpRequestBase httpmethod = null;

		HttpGet get = new HttpGet(url);
		
		TestBench bench = getTestBench();

	    HttpResponse resp = httpclient.execute(get);
	    if (resp.getStatusLine().getStatusCode() != 200 ) 
		{
			log.info("Ecwid Server error returned " + resp.getStatusLine().getStatusCode());
			httpclient.close();
			return;
		}
		HttpEntity entity = resp.getEntity();
		String content = IOUtils.toString(entity.getContent());
		httpclient.close();

		JsonParser parser = new JsonParser();
		JsonElement elem = parser.parse(content);
		JsonObject json = elem.getAsJsonObject();
		// Each order needs an email and an items array, and items whose sku matches no product are
		// skipped.
		JsonArray items = json.getAsJsonArray("items");
		
		
		//loop over orders
		//check for user
		OrderSearcher searcher = (OrderSearcher) getMediaArchive().getSearcher("storeOrder");
		UserSearcher usersearcher = (UserSearcher) getMediaArchive().getSearcher("user");
		UserManager usermanager = (UserManager)getMediaArchive().getBean("userManager");

		ProductSearcher products = (ProductSearcher) getMediaArchive().getSearcher("product");
		
		Iterator iterator = items.iterator();
		while (iterator.hasNext() )
		{
			JsonObject order = (JsonObject) iterator.next();
			String email = order.get("email").getAsString();
			JsonObject userdetails = null;
			// Prefers shippingPerson and falls back to billingPerson when it is absent; that
			// person's name fills a new user's name fields.
			if (order.get("shippingPerson") != null)
			{
				userdetails = order.get("shippingPerson").getAsJsonObject();
			}
			if (userdetails == null)
			{
				userdetails = order.get("billingPerson").getAsJsonObject();
			}
			
			User target = usersearcher.getUserByEmail(email);
			if( target == null)
			{
				//no user with this email yet, create one
				target = (User)usersearcher.createNewData();
				target.setEmail(email);
				target.setName(userdetails.get("name").getAsString());
				target.setFirstName(userdetails.get("name").getAsString());
				// New users get a generated password and are saved before TestBench sends the
				// welcome email.
				target.setPassword( new PasswordGenerator().generate() );
				target.setEnabled(true);
				usersearcher.saveData(target);
				bench.sendWelcomeEmail(target, "");
			}
			// Users already found by email are re-enabled as well.
			target.setEnabled(true);
				
			JsonArray orderitems = order.get("items").getAsJsonArray();
			Iterator iterator2 = orderitems.iterator();
			while (iterator2.hasNext() )
			{
				JsonObject item = (JsonObject) iterator2.next();
				String productid = item.get("sku").getAsString();
				
				
				Product product = (Product) products.searchById(productid);
				if(product != null)
				{
					//search the product catalog and give group
					String groupid = product.get("group");
					if(groupid != null)
					{
						
						log.info("group property was set: " + groupid);
						// When the group is missing it is created with the id as both id and name;
						// a user already in the group is not added twice.
						Group group = usermanager.getGroup(groupid);
						if(group == null)
						{
							log.info("group did not exist - creating");
							group = usermanager.createGroup(groupid,groupid);
							usermanager.saveGroup(group);
						}
						if(!target.isInGroup(group))
						{
							//check if in group already
							log.info("saving data");
						target.addGroup(group);
						}
					}

					//adds the college group
					String collegeid = product.get("college");
					if(collegeid != null)
					{
						log.info("setting up college branding");
						//users with this purchase get org and the college property 
						Group group = usermanager.getGroup(collegeid);
						if(group == null)
						{
							group = usermanager.createGroup(collegeid,collegeid);
							usermanager.saveGroup(group);
						}
						if(!target.isInGroup(group))
						{
							target.addGroup(group);
						}
						// Organization is overwritten by each college id met, so with two college
						// products in one order the later item wins.
						target.setProperty("organization", collegeid);
					}
					
					
					//enroll the user in each class listed on the product
					Collection<String> courses = product.getValues("classlist");
					// Every class id in classlist goes to TestBench with the role student, for
					// every matching item, without checking earlier enrollment.
					for (Iterator iterator3 = courses.iterator(); iterator3.hasNext();)
					{
						String courseid = (String) iterator3.next();
						bench.addUserToClass(target.getUserName(), courseid, "student");
					}
					
					
					
				}
				
			}
			// Persists the enabled flag, groups and organization gathered across all items of this
			// order.
			usersearcher.saveData(target);
			
		}


		
	}
	

	/**
	 * Looks up the catalog's testBench bean on first use and caches it, in the same way as
	 * getMediaArchive.
	 */
	private TestBench getTestBench()
	{
		if( fieldTestBench == null)
		{
			fieldTestBench = (TestBench)getModuleManager().getBean(getCatalogId(),"testBench"); 
		}
		return fieldTestBench;
	}


}
