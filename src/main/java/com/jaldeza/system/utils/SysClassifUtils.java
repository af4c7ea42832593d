/*
 * Tree operations over a flat list of SystemClassif nodes linked by code and codeParent, with
 * codePrev chaining siblings in order. They can collect a node's descendants, walk a node's chain
 * of parents, and reorder a list in place depth-first. One sort follows the codePrev chains and
 * fails on unreachable nodes. The other keeps the existing order within each level. Level 0 is the
 * top, and a codePrev of 0 marks the first sibling.
 */
package com.jaldeza.system.utils;

import com.jaldeza.system.db.dto.SystemClassif;
import com.jaldeza.system.exceptions.UnexpectedResultException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SysClassifUtils {
	public static List<SystemClassif> getChildren( List<SystemClassif> classification, long code, SystemClassif current )  {
		
		List<SystemClassif> result = new ArrayList<SystemClassif>();
		// Descendants are gathered depth-first and current is appended after them, so every node
		// follows its own subtree. The parent links must not form a cycle, or the recursion never
		// ends.
		for (SystemClassif t : classification) {
			if (t.getCodeParent() == code) {
				result.addAll( getChildren( classification , t.getCode() , t ) );
			}
		}
		
		// Passing null for current returns only the descendants of code.
		if( current != null )  result.add( current );
		
		return result;
	}
	
	public static List<SystemClassif> getParents( List<SystemClassif> classification, SystemClassif obj )  {
		List<SystemClassif> rez = new ArrayList<SystemClassif>();
		// The result runs from obj upward, and each level stops at the first node whose code
		// matches the parent code.
		rez.add( obj );
		for( int i = 0 ; i < classification.size() ; i++ ) {
			if( classification.get( i ).getCode() == obj.getCodeParent() ) {
				rez.addAll( getParents( classification , classification.get( i ) ) );
				break; 
			}
		}
		
		return rez;
	}
	
	public static List<SystemClassif> getParents( List<SystemClassif> classification, long codeParent )  {
		List<SystemClassif> rez = new ArrayList<SystemClassif>();
		
		for( int i = 0 ; i < classification.size() ; i++ ) {
			// Returns an empty list when no node carries codeParent as its code.
			if( classification.get( i ).getCode() == codeParent ) {
				rez.addAll( getParents( classification , classification.get( i ) ) );
				break; 
			}
		}
		
		return rez;
	}

    /**
     * Сортиране по CODE_PREV и CODE_PARENT
     */
    public static void doSortClassifPrev(List<SystemClassif> classif) throws UnexpectedResultException {
        if (classif==null || classif.isEmpty()) {
            return;
        }

        ArrayList<SystemClassif> sorted = new ArrayList<SystemClassif>();
        // recLoadNivo removes every node it places, so any nodes left over cannot be reached from
        // the top-level chain. They are reported with their codes in the exception.
        recLoadNivo(classif, 0L, 0L, sorted);
        if (!classif.isEmpty()) {
            StringBuffer codes = new StringBuffer();
            Iterator<SystemClassif> iterator = classif.iterator();
            while (iterator.hasNext()) {
                SystemClassif sci = iterator.next();
                codes.append(",");
                codes.append(sci.getCode());
            }
            throw new UnexpectedResultException("\u041f\u043e\u0432\u0440\u0435\u0434\u0435\u043da \u043a\u043b\u0430\u0441\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u044f \u0441 \u043a\u043e\u0434:"+classif.get(0).getCodeClassif()+
                    ". \u041e\u0441\u0442\u0430\u043d\u0430\u043b\u0438 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f:"+classif.size()+" codes:["+codes.toString()+"]");
        }
        // The contents are replaced in place, so the caller's list reference sees the new order.
        classif.clear();
        classif.addAll(sorted);
    }

    /**
     * Подрежда по нива (CODE_PARENT), като запазва реда в рамките на нивото
     */
    public static void doSortClassifTekst(ArrayList<SystemClassif> classif) throws UnexpectedResultException {
        if (classif==null || classif.size()==0) {
            return;
        }

        ArrayList<SystemClassif> sorted = new ArrayList<SystemClassif>();
        // Nodes not reachable from level 0 are not placed, and clearing the list drops them
        // without an error, unlike doSortClassifPrev.
        recLoadNivoTekst(classif, 0L, sorted);
        classif.clear();
        classif.addAll(sorted);
    }

    private static void recLoadNivo(List<SystemClassif> classif,
			Long prev, Long par, List<SystemClassif> sorted) {

        SystemClassif poreden = null;
        for (SystemClassif tek: classif) {
            // Picks the sibling under par whose codePrev equals prev. A prev of 0 selects the
            // first sibling in the chain.
            if (tek.getCodeParent()==par.longValue() && tek.getCodePrev()==prev.longValue()) {
                poreden = tek;
                break;
            }
        }

        if (poreden!=null) {
            sorted.add(poreden);
            classif.remove(poreden);
            //да видим децата и after
            recLoadNivo(classif, 0L, poreden.getCode(), sorted);
            // Children come before the next sibling. With A (prev 0, parent 0), B (prev A, parent
            // 0) and C (prev 0, parent A), the order is A, C, B.
            recLoadNivo(classif, poreden.getCode(), par, sorted);
        }

    }

    private static void recLoadNivoTekst(ArrayList<SystemClassif> classif, Long par, ArrayList<SystemClassif> sorted) {

        // The level is collected first because the loop below removes nodes from classif. Removing
        // them while iterating classif directly would throw ConcurrentModificationException.
        ArrayList<SystemClassif> inNivo = new ArrayList<SystemClassif>();        
        for (SystemClassif tek: classif) {
            if (tek.getCodeParent()==par.longValue()) {
                inNivo.add(tek);
            }
        }

        for (SystemClassif tek: inNivo) {
            sorted.add(tek);
            classif.remove(tek);
            //да видим децата и after
            recLoadNivoTekst(classif, tek.getCode(), sorted);            
        }
    }
	
	
}
