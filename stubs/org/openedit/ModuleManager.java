// Stand-in for the host framework's bean container: loads the plug-in's Spring wiring (beans.xml on
// the class path) beside the host's own beans. Singletons are global; prototype beans are made once
// per catalog, or on every call when they carry <meta key="eachcall" value="true"/>. Every bean
// gets its unset properties filled by name: catalogId, then any bean of that name (of the same
// catalog for per-catalog beans), such as root, the web-root folder.
package org.openedit;

import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Map;

import org.entermediadb.asset.MediaArchive;
import org.entermediadb.asset.modules.AdminModule;
import org.entermediadb.asset.scanner.MetaDataReader;
import org.entermediadb.asset.upload.FileUpload;
import org.entermediadb.email.PostMail;
import org.entermediadb.events.PathEventManager;
import org.openedit.cache.CacheManager;
import org.openedit.data.PropertyDetailsArchive;
import org.openedit.data.SearcherManager;
import org.openedit.event.EventManager;
import org.openedit.page.manage.PageManager;
import org.openedit.servlet.OpenEditEngine;
import org.openedit.store.Store;
import org.openedit.users.UserManager;
import org.openedit.util.ExecutorManager;
import org.openedit.util.RequestUtils;
import org.openedit.util.strainer.FilterReader;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ClassPathResource;

public class ModuleManager
{
	protected DefaultListableBeanFactory fieldFactory = new DefaultListableBeanFactory();
	protected Map<String, Object> fieldCatalogBeans = new HashMap<String, Object>();
	protected ThreadLocal<String> fieldCatalog = new ThreadLocal<String>();

	static
	{
		// The index library logs through log4j, which has no back end here.
		System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
	}

	public ModuleManager()
	{
		fieldFactory.registerSingleton("moduleManager", this);
		host("searcherManager", SearcherManager.class, true);
		host("pageManager", PageManager.class, true);
		host("cacheManager", CacheManager.class, true);
		host("eventManager", EventManager.class, true);
		host("executorManager", ExecutorManager.class, true);
		host("requestUtils", RequestUtils.class, true);
		host("OpenEditEngine", OpenEditEngine.class, true);
		host("fileUpload", FileUpload.class, true);
		host("postMail", PostMail.class, true);
		host("metaDataReader", MetaDataReader.class, true);
		host("filterReader", FilterReader.class, true);
		host("AdminModule", AdminModule.class, true);
		host("mediaArchive", MediaArchive.class, false);
		host("userManager", UserManager.class, false);
		host("store", Store.class, false);
		host("pathEventManager", PathEventManager.class, false);
		host("propertyDetailsArchive", PropertyDetailsArchive.class, false);
		new XmlBeanDefinitionReader(fieldFactory).loadBeanDefinitions(new ClassPathResource("beans.xml"));
		fieldFactory.addBeanPostProcessor(new BeanPostProcessor()
		{
			public Object postProcessBeforeInitialization(Object inBean, String inName) throws BeansException
			{
				if (!fieldFactory.containsBeanDefinition(inName))
				{
					return inBean;
				}
				String catalog = fieldFactory.isSingleton(inName) ? null : fieldCatalog.get();
				if (catalog != null)
				{
					fieldCatalogBeans.put(catalog + "/" + inName, inBean);
				}
				fillProperties(inBean, inName, catalog);
				return inBean;
			}
		});
		fieldFactory.registerSingleton("root", ((PageManager) fieldFactory.getBean("pageManager")).getRepository().getRoot());
	}

	protected void host(String inName, Class inClass, boolean inGlobal)
	{
		RootBeanDefinition definition = new RootBeanDefinition(inClass);
		definition.setScope(inGlobal ? BeanDefinition.SCOPE_SINGLETON : BeanDefinition.SCOPE_PROTOTYPE);
		fieldFactory.registerBeanDefinition(inName, definition);
	}

	protected void fillProperties(Object inBean, String inName, String inCatalogId)
	{
		BeanWrapperImpl wrapper = new BeanWrapperImpl(inBean);
		BeanDefinition definition = fieldFactory.getMergedBeanDefinition(inName);
		for (PropertyDescriptor property : wrapper.getPropertyDescriptors())
		{
			String name = property.getName();
			if (property.getWriteMethod() == null || definition.getPropertyValues().contains(name) || name.equals(inName))
			{
				continue;
			}
			Object value = null;
			if ("catalogId".equals(name))
			{
				value = inCatalogId;
			}
			else if (hasBean(name))
			{
				Class type = fieldFactory.getType(name);
				if (type == null || !property.getPropertyType().isAssignableFrom(type))
				{
					continue;
				}
				if (fieldFactory.isSingleton(name))
				{
					value = fieldFactory.getBean(name);
				}
				else if (inCatalogId != null)
				{
					value = getBean(inCatalogId, name);
				}
			}
			if (value != null)
			{
				wrapper.setPropertyValue(name, value);
			}
		}
	}

	public boolean hasBean(String inName)
	{
		return fieldFactory.containsBean(inName);
	}

	public Object getBean(String inName)
	{
		if (!hasBean(inName))
		{
			return null;
		}
		if (!fieldFactory.isSingleton(inName))
		{
			return getBean(fieldCatalog.get(), inName);
		}
		return fieldFactory.getBean(inName);
	}

	public Object getBean(String inCatalogId, String inName)
	{
		if (!hasBean(inName))
		{
			return null;
		}
		if (fieldFactory.isSingleton(inName))
		{
			return fieldFactory.getBean(inName);
		}
		synchronized (this)
		{
			String key = inCatalogId + "/" + inName;
			Object bean = fieldCatalogBeans.get(key);
			if (bean == null || fieldFactory.getMergedBeanDefinition(inName).getAttribute("eachcall") != null)
			{
				String outer = fieldCatalog.get();
				fieldCatalog.set(inCatalogId);
				try
				{
					bean = fieldFactory.getBean(inName);
				}
				finally
				{
					fieldCatalog.set(outer);
				}
			}
			return bean;
		}
	}

	/** Runs a "Bean.method" action: the bean's public method of that name, given the request. */
	public Object execute(String inAction, WebPageRequest inReq)
	{
		String bean = inAction.substring(0, inAction.indexOf('.'));
		String method = inAction.substring(inAction.indexOf('.') + 1);
		Object module = getBean(inReq.findValue("catalogid"), bean);
		try
		{
			return module.getClass().getMethod(method, WebPageRequest.class).invoke(module, inReq);
		}
		catch (java.lang.reflect.InvocationTargetException ex)
		{
			if (ex.getCause() instanceof RuntimeException)
			{
				throw (RuntimeException) ex.getCause();
			}
			throw new OpenEditException(ex.getCause());
		}
		catch (Exception ex)
		{
			throw new OpenEditException(ex);
		}
	}

	public String[] getBeanNames(Class inType)
	{
		return fieldFactory.getBeanNamesForType(inType);
	}

	public Object getModule(String inName)
	{
		return getBean(inName + "Module");
	}
}
