/*
 * Turns a query result into a list of one value per row, in row order, by overriding ReadBase's
 * populate to read the inherited result set.
 */
package com.lanvivik.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ReadScalar extends ReadBase
{

        public ReadScalar()
        {
        }
      
        public ReadScalar( Connection con )
        {
        	 this.con = con;
        }

        // Collects the first column of every row in the result set.
        @Override
        protected List populate( Class classToFill) throws SQLException{
        	// The result set must be set before populate runs, or it throws SQLException.
        	if( this.rs != null )
            {   
                List<Object> records = new ArrayList<Object>();

                // A query with no rows returns an empty list, not an exception.
                while( this.rs.next() ){
                    records.add(this.rs.getObject(1) );
                }

                return records;
            }
            else
            {
                throw new SQLException( "Rs is not initialized." );
            }
        }
        
}
