/*
 * Copies every row of a fixed list of mapped entity classes from one Hibernate-configured database
 * into another, and the constructor does all the work. It configures log4j, builds a source
 * factory from /mssql.cfg.xml and a target factory from /system.cfg.xml, then calls transfer once
 * per class, in array order. Each transfer reads the whole table into memory and saves each object
 * into the target inside one transaction. A failure in one class is logged and the loop goes on to
 * the next class; main exits with status 1 only when setup throws.
 */
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import com.mimelio.data.ACCatDB;
import com.mimelio.data.ACWorkDB;
import com.mimelio.data.ClientProfileDB;
import com.mimelio.data.ClientsDB;
import com.mimelio.data.CourseDBAC20;
import com.mimelio.data.MeWorkDB;
import com.mimelio.data.NotesDBAC20;
import com.mimelio.data.RoutineItemDB;
import com.mimelio.data.RoutineTypeDB;
import com.mimelio.data.SRCatDB;
import com.mimelio.data.SRWorkDB;
import com.mimelio.data.WEWorkDB;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.cfg.Configuration;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * This class is used to transfer data from one database to another via
 * hibernate
 */
public class Transfer {
	/**
	 * Target factory, built from /system.cfg.xml; both factories are set before the first transfer
	 * call.
	 */
	private SessionFactory hyperFactory;
	private SessionFactory sqlFactory;
	private static final Logger _log = Logger.getLogger(Transfer.class);
	/**
	 * Processed in this order, one transaction per class; each class here must be mapped in both
	 * configurations.
	 */
	private Class dataobjects[] = { ACWorkDB.class, ACCatDB.class,
		ClientProfileDB.class, ClientsDB.class, CourseDBAC20.class,
		MeWorkDB.class, NotesDBAC20.class, RoutineItemDB.class,
		RoutineTypeDB.class, SRCatDB.class, SRWorkDB.class,
		WEWorkDB.class, };

	public static void main(String[] args) {
		try {
			new Transfer();
		}
		catch (Exception ex) {
			_log.error("Transfer failed", ex);
			System.exit(1);
		}
		System.exit(0);
	}

	private void connectToHyper() throws HibernateException {
		URL in = this.getClass().getResource("/system.cfg.xml");
		Configuration con = new Configuration();
		con.configure(in);
		this.hyperFactory = con.buildSessionFactory();
	}

	/**
	 * Constructor, runs the whole transfer
	 * 
	 * @throws HibernateException
	 */
	public Transfer() throws HibernateException {
		// init logging
		URL url = this.getClass().getResource("/log4j.properties");
		PropertyConfigurator.configure(url);
		// connect to both databases
		this.connectToHyper();
		this.connectToSQL();
		// process the dto objects
		for (int i = 0; i < this.dataobjects.length; i++) {
			_log.info("Processing: " + this.dataobjects[i].getName());
			this.transfer(this.dataobjects[i].getName());
		}
	}

	/**
	 * Loads every instance of the class named by oname through the source session and saves each
	 * into the target session; one commit covers the whole class, and any exception skips it.
	 */
	private void transfer(String oname) {
		Session hyperSession = null;
		Transaction trans = null;
		Session sqlSession = null;
		try {
			hyperSession = this.hyperFactory.openSession();
			trans = hyperSession.beginTransaction();
			sqlSession = this.sqlFactory.openSession();
			Query q = sqlSession.createQuery("from " + oname);
			List l = q.list();
			_log.info("Items to process: " + l.size());
			Iterator i = l.iterator();
			while (i.hasNext()) {
				Object o = i.next();
				hyperSession.save(o);
			}
			_log.info("files processed, committing");
			trans.commit();
		}
		catch (HibernateException ex) {
			// The exception is logged but not rethrown, so the constructor continues with the next
			// class.
			_log.warn("Error doing transfer", ex);

		}
		finally {
			// Each close is guarded on its own, so a null session (when opening failed) or a
			// failing close still lets the second close run.
			try {
				hyperSession.close();
			}
			catch (Throwable ignored) {
			}
			try {
				sqlSession.close();
			}
			catch (Throwable ignored) {
			}
		}
	}

	private void connectToSQL() throws HibernateException {
		Configuration con = new Configuration();
		URL url = this.getClass().getResource("/mssql.cfg.xml");
		con.configure(url);
		this.sqlFactory = con.buildSessionFactory();
	}
}
