/*
 * Queries a mapped class with Hibernate Criteria. Each SearchCriterion is converted by the
 * converter of the Operator named in its operator string. All restrictions go into one Criteria,
 * so each row must meet every one of them. The read runs in a transaction on the default session,
 * which is committed in the finally block.
 */
package com.welmerix.rubix.search;

import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.hibernate.SessionFactory;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;

public class GenericTableSearchService implements IGenericSearchService {

	@Override
	public List getResults(Class searchTable, SearchCriteria searchCriteria) {
		List<SearchCriterion> searchCriterions = searchCriteria.getCriteria();
		Session session = SessionFactory.getInstance(SessionContext.DEFAULT).getSession();
		session.beginTransaction();
		try{
			Criteria criteria = session.createCriteria(searchTable);
			for(SearchCriterion searchCriterion : searchCriterions) {
				// Operator.valueOf throws IllegalArgumentException when the operator string names
				// no constant.
				criteria.add((Criterion) Operator.valueOf(searchCriterion.getOperator()).getCriteriaConverter().apply(searchCriterion));
			}
			// Collapses the duplicate root entities that joined rows would otherwise repeat.
			criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
			List list = criteria.list();
			return list;
		}finally{
			session.getTransaction().commit();
		}
	}

}
