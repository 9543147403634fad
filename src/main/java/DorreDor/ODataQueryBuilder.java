/*
 * Translates a parsed SQL query, held in a QueryContext, into OData query option strings: a select
 * list, an order-by list and a filter expression. buildOption asks buildOptionValue for the
 * requested key and falls back to the base class when that yields nothing. On the first call that
 * carries a select query, the builder caches per-instance state that later calls reuse: the OData
 * version from the first metadata row, the WHERE tree, the table name, the aliases and two
 * settings. Building that WHERE tree strips pseudo-column comparisons into ignoredValues. Filter
 * text comes from appendFilter recursing over the tree, resolving names through the metadata rows,
 * mapping operators and formatting literals by Edm type and OData version.
 */
package DorreDor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Builds OData query options from the parsed SQL query
 */
public class ODataQueryBuilder extends QueryOptionsBase {
	/**
	 * Option keys are compared case-insensitively in buildOptionValue; any other key yields an
	 * empty string there.
	 */
	private static String orderByOption = "ODataOrderBy";
	protected static String selectOption = "ODataSelect";
	private static String expandOption = "ODataExpand";
	private static String filterOption = "ODataFilter";
	
	// pseudo-columns whose values are saved instead of being sent as filters
	private static String[] ignoredOptions = new String[] {
		"Filter",
		"QueryOptions",
		"InlineColumns",
		"InlineData",
		"DirectUrl",
	};
	
	/**
	 * Stays 3.0 until the first initialization reads detected_odata_version. At 4.0 or above, LIKE
	 * uses contains instead of substringof, literals lose their v3 type prefixes and suffixes, and
	 * date-part functions expect edm.datetimeoffset arguments.
	 */
	private double odataVersion = 3.0;
	/**
	 * When true, a column named etag (any case) is left out of the select list; overridden only by
	 * a non-empty useetags setting.
	 */
	private boolean useETags = true;
	/**
	 * When true, a column named id (any case) is left out of the select list; overridden only by a
	 * non-empty useidurl setting.
	 */
	private boolean useIdUrl = true;
	/**
	 * Guards the one-time read of version, filter, table, aliases and settings, so those values
	 * belong to this instance for its lifetime.
	 */
	private boolean initialized = false;
	
	/**
	 * WHERE tree after simplifyFilter has removed pseudo-column comparisons; appendFilter starts
	 * from here.
	 */
	private FilterNode rootNode;
	private String tableName = "";
	/**
	 * resolveColumnName rewrites a prefix that equals one of these values to its key, and
	 * findKeyByValue does the same reverse lookup ignoring case.
	 */
	private Hashtable<String, String> aliases = new Hashtable<String, String>();
	
	/**
	 * Keyed by table name and read with a lower-cased table name, so entries only match when
	 * stored under lower-case keys; buildNavigationMap stores maps of NavigationLink by nav table
	 * name.
	 */
	private Hashtable<String, Hashtable> navigationInfos = new Hashtable<String, Hashtable>();
	/**
	 * Pseudo-column name, as written in the query, mapped to the raw value it was compared with.
	 */
	private Hashtable<String, String> ignoredValues = new Hashtable<String, String>();
	
	@Override
	public List<String> getSupportedOptions() {
		// Extends the base list so the three OData keys are advertised alongside the inherited
		// ones.
		List<String> options = super.getSupportedOptions();
		options.add(orderByOption);
		options.add(selectOption);
		options.add(filterOption);
		return options;
	}
	
	@Override
	public String buildOption(String optionKey, QueryContext context) throws DataException {
		// Null or empty means this class had nothing to say, e.g. a select list made only of
		// constants, so the base class gets the key instead.
		String optionValue = buildOptionValue(optionKey, context);
		if (optionValue == null || optionValue.length() <= 0) {
			optionValue = super.buildOption(optionKey, context);
		}
		return optionValue;
	}

	private String buildOptionValue(String optionKey, QueryContext context) throws DataException {
		// Metadata rows describe the columns; queries are matched to them through
		// NameUtil.namesMatch on the ColumnName property.
		List<MetadataRow> columnRows = context.rows;
		
		// get some context details
		if (context.query != null && context.query.getSelect() != null) {
			// Later calls skip this block even if the context holds a different select query, so
			// the first call fixes the filter, table and aliases.
			if (!initialized) {
				if (columnRows.size() > 0) {
					// Only the first row is consulted, with 3.0 passed as the default for a
					// missing value.
					odataVersion = StringUtil.toDouble(columnRows.get(0).getProperty("detected_odata_version"), 3.0);
				}
				
				// Must run before a filter is built: it fills ignoredValues and drops the
				// pseudo-column comparisons the filter must not contain.
				rootNode = simplifyFilter(context.query.getSelect().where);
				tableName = context.query.getSelect().tableName;
				aliases = context.query.getSelect().aliases;
				
				// An absent or empty setting leaves the default of true in place.
				if (!StringUtil.isNullOrEmpty(context.settings.getSetting("useidurl"))) {
					useIdUrl = StringUtil.toBoolean(context.settings.getSetting("useidurl"), true);
				}
				if (!StringUtil.isNullOrEmpty(context.settings.getSetting("useetags"))) {
					useETags = StringUtil.toBoolean(context.settings.getSetting("useetags"), true);
				}
				
				initialized = true;
			}
		} else if (context.query != null && context.query.getSource() != null) {
			tableName = context.query.getSource().tableName;
			rootNode = context.query.getSource().where;
		}
		
		// handle known options
		if (optionKey.equalsIgnoreCase(selectOption)) {
			String selectList = "";
			
			// Builds a comma-separated list of distinct top-level property names, in the order the
			// query columns first reach them.
			if (context.query != null && context.query.getSelect() != null && context.query.getSelect().columns != null) {
				ArrayList<String> columns = new ArrayList<String>();
				for (ColumnExpression col : context.query.getSelect().columns) {
					// Constants have no backing property to fetch.
					if (col.kind == ExpressionKind.Constant) {
						continue;
					}
					
					Vector inner = new Vector();
					// A formula contributes every plain column among its arguments, found by
					// collectColumns, rather than itself.
					if (col.kind == ExpressionKind.Formula) {
						collectColumns(inner, col);
					} else {
						inner.add(col);
					}
					
					for (int i = 0; i < inner.size(); i++) {
						ColumnExpression ce = (ColumnExpression)inner.elementAt(i);
						
						// look for nav table info
						Hashtable navigationInfo = new Hashtable();
						if (navigationInfos.containsKey(tableName.toLowerCase())) {
							navigationInfo = navigationInfos.get(tableName.toLowerCase());
						}
						
						String colPath = ce.name;
						
						// The columns list holds names already added, so a column listed twice or
						// reached through two formulas is selected once.
						if (
							!columns.contains(colPath) && // skips duplicates
							!(useIdUrl && colPath.toLowerCase().equals("id")) &&
							!(useETags && colPath.toLowerCase().equals("etag"))
							) {
							
							String type = "";
							String int_ColumnName = "";
							// The first row whose ColumnName matches decides; the search stops
							// there even when that row yields no type.
							for (MetadataRow r : columnRows) {
								if (r.getProperty("ColumnName") != null && NameUtil.namesMatch(r.getProperty("ColumnName"), colPath)) {
									String dataType = r.getProperty("other:DataSourceDataType");
									if (StringUtil.isNullOrEmpty(dataType)) {
										dataType = BaseOperation.toEdmType(r.getProperty("systemdatatype")); //edm metadata doesn't always expose systemdatatype
									}
									if (!StringUtil.isNullOrEmpty(dataType)) {
										type = dataType.toLowerCase();
										int_ColumnName = r.getProperty("other:int_ColumnName");
										if (StringUtil.isNullOrEmpty(int_ColumnName)) {
											int_ColumnName = r.getProperty("columnname");
										}
									}
									break;
								}
							}
							
							// Columns without matching metadata, or with an aggregate type, are
							// not selected.
							if (!type.equals("") && !type.toLowerCase().equals("aggregate")) {
								
								// formulas will attach their entire columns, e.g. Title instead of just Title.id
								// ensure the output select list doesn't contain formula columns
								String experimental_fix = int_ColumnName;
								// Only the part before the first dot is kept, e.g. Title.id and
								// Title.name both become Title.
								if (int_ColumnName.contains(".")) {
									experimental_fix = int_ColumnName.substring(0, int_ColumnName.indexOf("."));
								}
								
								// Dedup happens again on the trimmed name, so Title.id,
								// Title.name, Price produce "Title,Price".
								if (!columns.contains(experimental_fix)) {
									columns.add(experimental_fix);
									if (selectList != "") {
										selectList += ",";
									}
									selectList += experimental_fix;
								}
							}
						}
					}
				}
			}
			return selectList;
		} else if (optionKey.equalsIgnoreCase(orderByOption)) {
			StringBuilder orderByList = new StringBuilder();
			
			// Each item is kept only when metadata gives it a non-aggregate type and its name is
			// neither id nor etag.
			if (context.query.orderBy != null && context.query.orderBy.items != null) {
				for (OrderByItem orderByItem : context.query.orderBy.items) {
					// get the column type; ignore nonprimitive types
					String type = "";
					String int_ColumnName = "";
					// Same lookup as the select branch: data source type, else the Edm type
					// derived from systemdatatype, and the internal column name, else columnname.
					for (MetadataRow r : columnRows) {
						if (r.getProperty("ColumnName") != null && NameUtil.namesMatch(r.getProperty("ColumnName"), orderByItem.name)) {
							String dataType = r.getProperty("other:DataSourceDataType");
							if (StringUtil.isNullOrEmpty(dataType)) {
								dataType = BaseOperation.toEdmType(r.getProperty("systemdatatype")); //edm metadata doesn't always expose systemdatatype
							}
							type = dataType.toLowerCase();
							int_ColumnName = r.getProperty("other:int_ColumnName");
							if (StringUtil.isNullOrEmpty(int_ColumnName)) {
								int_ColumnName = r.getProperty("columnname");
							}
							break;
						}
					}
					
					if (!type.equals("") && !type.equals("aggregate")) {
						// skip id and etag keys
						if (!orderByItem.name.toLowerCase().equals("id") && !orderByItem.name.toLowerCase().equals("etag")) {
							String col = int_ColumnName;
							if (col.contains(".")) {
								// The first dot becomes a slash to form an OData property path,
								// e.g. Customer.Name sorts by Customer/Name.
								col = col.substring(0, col.indexOf(".")) + "/" + col.substring(col.indexOf(".") + 1, col.length());
							}
							orderByList.append(col);
							// need to append the direction if desc
							if (orderByItem.direction == SortDirection.Desc) {
								orderByList.append(" desc");
							}
							orderByList.append(",");
						}
					}
				}
				// Drops the separator after the last item, e.g. items A and B desc give "A,B
				// desc".
				if (orderByList.toString().endsWith(",")) {
					orderByList.delete(orderByList.toString().length() - 1, orderByList.toString().length());
				}
			}
			
			return orderByList.toString();
		} else if (optionKey.equalsIgnoreCase(filterOption)) {
			StringBuilder filter = new StringBuilder();
			// Needs a select query and a remaining filter; if simplifyFilter removed every
			// comparison the option is empty.
			if (context.query != null && context.query.getSelect() != null && rootNode != null) {
				// The navigation map may be absent for this table, in which case null is passed
				// down.
				appendFilter(rootNode, filter, context.parameters, context, context.query.getSelect().columns, navigationInfos.get(tableName.toLowerCase()), context.query.getSelect().tableName);
			}
			return filter.toString();
		}
		
		// ignore other options
		return "";
	}
	
	/**
	 * Depth-first flattening of a formula into its plain columns, preserving argument order;
	 * arguments that are not ColumnExpression, and kinds other than Formula and Column, add
	 * nothing.
	 */
	protected void collectColumns(Vector output, ColumnExpression column) {
		if (column.kind == ExpressionKind.Formula) {
		    FunctionExpression fe = (FunctionExpression)column;
	        // expand inner functions, recursively
	        for (int i = 0; i < fe.arguments.size(); i++) {
	            if (fe.arguments.elementAt(i) instanceof ColumnExpression) {
	                collectColumns(output, (ColumnExpression)fe.arguments.elementAt(i));
	            }
	        }
		} else if (column.kind == ExpressionKind.Column) {
			output.add(column);
		}
	}
	
	/**
	 * Resolves a table alias prefix and a select-list column alias. With aliases {Orders: o},
	 * "o.p" becomes "Orders.p", and if a select column Price is aliased p, the result is
	 * "Orders.Price". A name starting with a dot gets no prefix handling. When several select
	 * columns carry the same alias, the last one wins.
	 */
	private String resolveColumnName(String name, List<ColumnExpression> columns) {
		String prefix = "";

		String innerName = name;
		
		// look for any aliases in the column name
		if (name.indexOf('.') > 0) {
			// extract the alias, e.g. a1
			String part = name.substring(0, name.indexOf('.'));
			innerName = name.substring(name.indexOf('.') + 1);
			
			// find a matching alias key name, such as "a" or "a1"
			for (Enumeration<String> e = aliases.keys(); e.hasMoreElements(); ) {
			    String key = e.nextElement();
			    if (part.equals(aliases.get(key))) {
			    	part = key;
			    	break;
			    } else if (part.equals(key)) {
			    	break;
			    }
			}
			
			// A prefix that matches neither a key nor a value is kept as written.
			prefix = part + ".";
		}

		// ensure the resolved name is not an alias
		for (ColumnExpression col : columns) {
			if (col.alias.equals(innerName)) {
								
				innerName = col.name;
				if (innerName.indexOf('.') > 0) {
					// Only the last segment of the aliased column's name is kept, since the prefix
					// was already resolved above.
					innerName = innerName.substring(innerName.lastIndexOf('.') + 1);
				}
			}
		}
		
		return prefix + innerName;
	}
	
	/**
	 * Returns whether anything was written, letting a parent drop children that cannot be
	 * expressed in OData.
	 */
	private boolean appendFilter(FilterNode node, StringBuilder filter, List<ParameterEntry> parameters, QueryContext context, List<ColumnExpression> columns, Hashtable navigationInfo, String tableName) throws DataException {
		boolean filterAppended = false;
		if (node instanceof BinaryFilterNode) {
			BinaryFilterNode bfn = (BinaryFilterNode) node;
			StringBuilder left = new StringBuilder();
			// Each child writes into its own buffer so a child that yields nothing can be dropped
			// without leaving a dangling operator.
			boolean leftOperandAppended = appendFilter(bfn.left, left, parameters, context, columns, navigationInfo, tableName);
			StringBuilder right = new StringBuilder();
			boolean rightOperandAppended = appendFilter(bfn.right, right, parameters, context, columns, navigationInfo, tableName);
			
			// Both sides present give "(left and right)" or "(left or right)", with the keyword in
			// lower case.
			if (leftOperandAppended && rightOperandAppended) {
				filter.append("(");
				filter.append(left.toString());
				filter.append(" ");
				
				// serialize the operation
				switch (bfn.operator) {
					case And:
						filter.append("and ");
						break;
					case Or:
						filter.append("or ");
						break;
				}
				
				filter.append(right.toString());
				filter.append(")");
				
				filterAppended = true;
			} else {
				// With one side missing, that side is written alone, e.g. A = 1 AND x with no
				// expressible x yields "(A eq 1)". With both missing, nothing is written and false
				// propagates upward.
				StringBuilder appendedOperand = null;
				if (leftOperandAppended) {
					appendedOperand = left;
				}
				if (rightOperandAppended) {
					appendedOperand = right;
				}
				
				// append operand
				if (appendedOperand != null) {
					filter.append(appendedOperand.toString());
					filterAppended = true;
				}
			}
		} else {
			// Any node that is not binary is treated as a comparison.
			ComparisonNode cn = (ComparisonNode) node;
			
			boolean comparingNullValue = false;
			boolean isLike = false;
			boolean isNative = true;
			
			// normalize common operators
			String dataOperator = cn.operator.toUpperCase();
			String oDataOperator = "";
			if (dataOperator.equals("=") || dataOperator.equals("==")) {
				oDataOperator = "eq";
			} else if (dataOperator.equals(">=")) {
				oDataOperator = "ge";
			} else if (dataOperator.equals("<>") || dataOperator.equals("!=")) {
				oDataOperator = "ne";
			} else if (dataOperator.equals("<=")) {
				oDataOperator = "le";
			} else if (dataOperator.equals("<")) {
				oDataOperator = "lt";
			} else if (dataOperator.equals(">")) {
				oDataOperator = "gt";
			// OData doesn't support IS or LIKE
			} else if (dataOperator.equals("IS")) {
				oDataOperator = "eq";
				comparingNullValue = true;
			} else if (dataOperator.equals("IS NOT")) {
				oDataOperator = "ne";
				comparingNullValue = true;
			} else if (dataOperator.equals("LIKE")) {
				isLike = true;
				oDataOperator = cn.operator;
			} else {
				isNative = false;
				oDataOperator = cn.operator;
			}
			
			// get column names and literal values, with aliases resolved
			String leftOperand = resolveColumnName(cn.leftOperand.value, columns);
			// Raw right value; whether it is a column or a literal is decided by its token type
			// below.
			String rightOperand = cn.rightOperand.value;
			String navProp = "";
			
			TokenType operandType = cn.rightOperand.tokenType;
			FilterOperand valueOperand = cn.rightOperand;
			FilterOperand columnOperand = cn.leftOperand;
			
			// if possible, swap the literal:column order to column:literal order
			if (cn.leftOperand.tokenType == TokenType.Bool || cn.leftOperand.tokenType == TokenType.Null || cn.leftOperand.tokenType == TokenType.Number || cn.leftOperand.tokenType == TokenType.Str || cn.leftOperand.tokenType == TokenType.UnquotedStr) {
				if (cn.rightOperand.tokenType == TokenType.Identifier) {
					operandType = cn.leftOperand.tokenType;
					valueOperand = cn.leftOperand;
					columnOperand = cn.rightOperand;
					leftOperand = resolveColumnName(cn.rightOperand.value, columns);

					if (!oDataOperator.equals("eq") && !oDataOperator.equals("ne") && !dataOperator.equals("LIKE")) {
						if (oDataOperator.equals("ge")) {
							oDataOperator = "le";
						} else if (oDataOperator.equals("le")) {
							oDataOperator = "ge";
						} else if (oDataOperator.equals("gt")) {
							oDataOperator = "lt";
						} else if (oDataOperator.equals("lt")) {
							oDataOperator = "gt";
						}
					}
				}
			}
			
			// handle special case of nav properties vs. columns
			if (cn.rightOperand.tokenType == TokenType.Identifier && cn.leftOperand.tokenType == TokenType.Identifier) {
				// check if the right value is a nav table reference or a column reference
				if (rightOperand.indexOf('.') > 0) {
					String rightSide = resolveColumnName(rightOperand, columns);
					
					// Example with table Orders: Customer.OrderId = Orders.Id has no functions, a
					// native operator, a right side inside Orders and a dotted left side outside
					// it, so the sides are swapped to Orders.Id versus Customer.OrderId.
					if (isNative && cn.leftFunction == null && cn.rightFunction == null && rightSide.startsWith(tableName + ".") && leftOperand.indexOf('.') > 0 && !leftOperand.startsWith(tableName + ".")) {
						// swap left and right operands so the nav table comparison is after the column
						String temp = leftOperand;
						leftOperand = rightSide;
						rightSide = temp;
						
						operandType = cn.leftOperand.tokenType;
						
						valueOperand = cn.leftOperand;
						columnOperand = cn.rightOperand;
						
						// mirror the comparison operator for the swapped operands
						if (!oDataOperator.equals("eq") && !oDataOperator.equals("ne") && !dataOperator.equals("LIKE")) {
							if (oDataOperator.equals("ge")) {
								oDataOperator = "le";
							} else if (oDataOperator.equals("le")) {
								oDataOperator = "ge";
							} else if (oDataOperator.equals("gt")) {
								oDataOperator = "lt";
							} else if (oDataOperator.equals("lt")) {
								oDataOperator = "gt";
							}
						}
					}
					
					if (cn.leftFunction == null && rightSide.indexOf('.') > 0 && !rightSide.startsWith(tableName + ".")) {
						// Everything before the last dot of a right side outside the main table,
						// e.g. Customer from Customer.OrderId, names the navigation property.
						navProp = rightSide.substring(0, rightSide.lastIndexOf('.'));
					}
				}
			}
			
			List<MetadataRow> columnRows = context.rows;
			
			// check for any function
			String pathPrefix = "";
			String leftExp = "";
			// Functions are serialized before the metadata lookup, so appendFunction's name and
			// argument-count checks can throw even for a comparison that is later dropped.
			if (cn.leftFunction != null) {
				leftExp = appendFunction(new StringBuilder(), cn.leftFunction, context, parameters, navigationInfo);
			}
			String rightExp = "";
			if (cn.rightFunction != null) {
				rightExp = appendFunction(new StringBuilder(), cn.rightFunction, context, parameters, navigationInfo);
			}
			
			// look for nav table info
			String[] navTablesArr = {""};
			String[] navIsCollectionArr = {""};
			String[] navTargetsArr = {""};
			
			// get the column type; and similar column details
			String type = "";
			String int_ColumnName = "";
			String values = "";
			boolean isCollection = false;
			boolean firstTime = true;
			// The first matching row supplies type, internal name, collection flag and value
			// prefix. Nav arrays come from the first row alone, and only when that row is not
			// itself the match.
			for (MetadataRow r : columnRows) {
				if (r.getProperty("ColumnName") != null && NameUtil.namesMatch(r.getProperty("ColumnName"), leftOperand)) {
					String dataType = r.getProperty("other:DataSourceDataType");
					
					if (!StringUtil.isNullOrEmpty(r.getProperty("other:iscollection"))) {
						isCollection = StringUtil.toBoolean(r.getProperty("other:iscollection"), false);
					}
					// Trace: data type "Ns.Edm.String" with a non-empty values property keeps
					// "Ns", which formatLiteral writes before the quoted literal.
					if (!StringUtil.isNullOrEmpty(r.getProperty("values")) && dataType != null && dataType.contains(".Edm.")) {
						// When the row has "values" and a qualified data type, the part before
						// ".Edm." is kept. formatLiteral uses it as a prefix in front of the
						// quoted literal.
						values = dataType.substring(0, dataType.indexOf(".Edm."));
					}
					
					if (StringUtil.isNullOrEmpty(dataType)) {
						dataType = BaseOperation.toEdmType(r.getProperty("systemdatatype")); //edm metadata doesn't always expose systemdatatype
					}
					type = dataType.toLowerCase();
					int_ColumnName = r.getProperty("other:int_ColumnName");
					if (StringUtil.isNullOrEmpty(int_ColumnName)) {
						int_ColumnName = r.getProperty("columnname");
					}
					break;
				} else if (firstTime) {
					navTablesArr = StringUtil.split(r.getProperty("navtables"), ",");
					navTargetsArr = StringUtil.split(r.getProperty("navtargets"), ",");
					navIsCollectionArr = StringUtil.split(r.getProperty("naviscollection"), ",");
					
					firstTime = false;
				}
			}
			
			// look if the nav prop is a collection
			boolean isNavCollection = false;
			// The nav property is replaced by the target at the same index of the parallel arrays;
			// naviscollection decides whether a lambda is needed, defaulting to false.
			if (!isCollection && !StringUtil.isNullOrEmpty(navProp)) {
				for ( int i=0; i < navTablesArr.length; i++ ) {
					if (navTablesArr[i].equals(navProp)) {
						navProp = navTargetsArr[i];
						isNavCollection = StringUtil.toBoolean(navIsCollectionArr[i], false);
						break;
					}
				}
			}
			
			// ensure the row wasn't added by metadata caching
			if (int_ColumnName.startsWith("RSSBus.")) {
				return false;
			}
			
			// the operands may have been swapped, so always read the value operand
			String filterValue = operandToString(valueOperand, parameters, context, navigationInfo);
			
			// Without a typed column the comparison is only expressible through a function on one
			// side; otherwise it is dropped.
			if (type.equals("") || type.equals("aggregate")) {
				// might be a function; check first in the left or right expressions
				String leftFunctionStr = leftExp;
				String rightFunctionStr = rightExp;
				
				if (leftFunctionStr.equals("") && rightFunctionStr.equals("")) {
					return false;
				}
				
				// swap "like" operator to an ODATA equals operator
				if (oDataOperator.equalsIgnoreCase("LIKE")) {
					oDataOperator = "eq";
				}
				
				// A comparison with no operator text leaves the function expression alone, without
				// parentheses.
				if (!StringUtil.isNullOrEmpty(oDataOperator)) {
					filter.append("(");
				}
				
				if (!leftFunctionStr.equals("") && !rightFunctionStr.equals("")) {
					// Function against function, e.g. "(tolower(Name) eq toupper(City))"; the
					// operand value is not used.
					filter.append(leftFunctionStr + " " + oDataOperator + " " + rightFunctionStr);
				} else if (!leftFunctionStr.equals("")) {
					String functionName = cn.leftFunction.name.toLowerCase();
					String functionType = functionReturnType(cn.leftFunction, context, navigationInfo);
					
					// Literals and parameters are formatted with the function's return type, e.g.
					// length(Name) > 5 gives "(length(Name) gt 5)" since edm.int stays unquoted;
					// an identifier value stays a mapped path.
					if (!operandType.equals(TokenType.Identifier) || valueOperand.isParameter()) {
						filterValue = formatLiteral(filterValue, functionType, "");
					}
					
					if (functionName.equals("isof")) {
						functionName = "IsOf";
					}

					filter.append(leftFunctionStr);
					
					if (!StringUtil.isNullOrEmpty(oDataOperator)) {
						filter.append(" " + oDataOperator + " " + filterValue);
					}
				} else {
					String functionName = cn.rightFunction.name.toLowerCase();
					String functionType = functionReturnType(cn.rightFunction, context, navigationInfo);
					
					if (!operandType.equals(TokenType.Identifier) || valueOperand.isParameter()) {
						filterValue = formatLiteral(filterValue, functionType, "");
					}
					
					if (functionName.equals("isof")) {
						functionName = "IsOf";
					}
					
					filter.append(rightFunctionStr);
					
					if (!StringUtil.isNullOrEmpty(oDataOperator)) {
						filter.append(" " + oDataOperator + " " + filterValue);
					}
				}
				
				if (!StringUtil.isNullOrEmpty(oDataOperator)) {
					filter.append(")");
				}
				
				filterAppended = true;
			} else {
				// use the actual db column name in the filter string; OData will handle the aliases
				String col = int_ColumnName;
				// A dotted internal name becomes a slash path, and the type is trimmed to start at
				// "edm.", e.g. "ns.edm.string" becomes "edm.string".
				if (int_ColumnName.contains(".")) {
					col = int_ColumnName.substring(0, int_ColumnName.indexOf(".")) + "/" + int_ColumnName.substring(int_ColumnName.indexOf(".") + 1, int_ColumnName.length());
					type = type.substring(type.indexOf("edm."), type.length());
				}
				
				// prefix the column with its parent path, if any
				if (!StringUtil.isNullOrEmpty(pathPrefix)) {
					col = pathPrefix + "/" + col;
				}
				
				// append the literal value to the filter
				if (isCollection) {
					// append an "all" expression for arrays
					String allExpr = "all";
					if (oDataOperator.toUpperCase().equals("LIKE")) {
						oDataOperator = "eq";
						if (filterValue.startsWith("%")) {
							filterValue = filterValue.substring(1);
						} else if (filterValue.endsWith("%")) {
							filterValue = filterValue.substring(0, filterValue.length() - 1);
						}
						
						allExpr = "any";
					}
					// the wildcards are taken off before the value is quoted
					if (!operandType.equals(TokenType.Identifier) || valueOperand.isParameter()) {
						filterValue = formatLiteral(filterValue, type, values);
					}

					filter.append("(");
					filter.append(col + "/" + allExpr + "(x: x");
					filter.append(" " + oDataOperator + " ");
					if (comparingNullValue) {
						filter.append("null");
					} else {
						filter.append(filterValue);
					}
					filter.append("))");
				} else if (isNavCollection) {
					// append an "all" expression for nav prop arrays
					String allExpr = "all";
					if (oDataOperator.toUpperCase().equals("LIKE")) {
						oDataOperator = "eq";
						allExpr = "any";
					}

					filter.append(navProp + "/" + allExpr + "(" + navProp + ": ");
					filter.append(col);
					filter.append(" " + oDataOperator + " ");
					if (comparingNullValue) {
						filter.append("null");
					} else {
						filter.append(filterValue);
					}
					filter.append(")");
				} else {
					// The wildcard position picks the function: "%ab%" gives contains (v4) or
					// substringof (v3), "ab%" startswith, "%ab" endswith, and no wildcard a quoted
					// eq. Quotes inside the value are doubled.
					if (isLike) {
						// handle like by forcing as comparison operator on startswith, endswith, substringof
						if (oDataOperator.toUpperCase().equals("LIKE")) {
							if (filterValue.startsWith("%") && filterValue.substring(1).endsWith("%")) {
								// handle substringof
								String tempFilterValue = filterValue.substring(1, filterValue.length() - 1);
								// OData 4 has contains in place of substringof.
								filter.append(odataVersion >= 4.0 ? "(contains(" + col + ", '" + escapeLiteral(tempFilterValue) + "') eq true)"
									: "(substringof('" + escapeLiteral(tempFilterValue) + "', " + col + ") eq true)");
							} else if (filterValue.endsWith("%")) {
								// handle startswith
								String tempFilterValue = filterValue.substring(0, filterValue.length() - 1);
								filter.append("(startswith(" + col + ", '" + escapeLiteral(tempFilterValue) + "') eq true)");
							} else if (filterValue.startsWith("%")) {
								// handle endswith
								String tempFilterValue = filterValue.substring(1);
								filter.append("(endswith(" + col + ", '" + escapeLiteral(tempFilterValue) + "') eq true)");
							} else {
								filter.append("(" + col + " eq '" + escapeLiteral(filterValue) + "')");
							}
						}
					} else {
						// Plain comparison, e.g. "(Price gt 5)"; IS and IS NOT write the null
						// keyword instead of the value.
						if (!operandType.equals(TokenType.Identifier) || valueOperand.isParameter()) {
							filterValue = formatLiteral(filterValue, type, values);
						}
						
						// normal
						filter.append("(");
						filter.append(col);
						filter.append(" " + oDataOperator + " ");
						if (comparingNullValue) {
							filter.append("null");
						} else {
							filter.append(filterValue);
						}
						filter.append(")");
					}
				}
				
				filterAppended = true;
			}
		}
		return filterAppended;
	}
	
	/**
	 * Returns the context's metadata rows; the column name does not narrow them.
	 */
	private List<MetadataRow> getColumnRows(QueryContext context, String columnName) throws DataException {
		List<MetadataRow> columnRows = context.rows;
		if (context.rows != null) {
			columnRows = context.rows;
		}
		return columnRows;
	}
	
	private String operandToString(FilterOperand operand, List<ParameterEntry> parameters, QueryContext context, Hashtable navigationInfo) throws DataException {
		String result = "";
		// get string representation of the operand value
		if (operand.isParameter()) {
			result = operandValue(operand, parameters);
		} else if (operand.tokenType == TokenType.Identifier) {
			// A column on the value side is rendered as its OData path via the metadata, not as a
			// literal.
			result = mapColumnPath(operand.value, getColumnRows(context, operand.value), navigationInfo);
		} else if (operand.tokenType == TokenType.Str || operand.tokenType == TokenType.Bool || operand.tokenType == TokenType.Number || operand.tokenType == TokenType.UnquotedStr) {
		    // get the inlined value
			result = operand.value;
		} else if (operand.tokenType == TokenType.Null) {
			// get the inlined null value
			result = "null";
		}
		return result;
	}
	
	/**
	 * Writes a validated function call with its name lower-cased, e.g. StartsWith(Name, 'Jo')
	 * gives "startswith(Name, 'Jo')". Nested functions recurse, columns become slash paths, and
	 * literal or parameter arguments are formatted by the expected type at their position. Fewer
	 * arguments than expected types are accepted.
	 */
	private String appendFunction(StringBuilder odata, FunctionExpression fe, QueryContext context, List<ParameterEntry> parameters, Hashtable navigationInfo) throws DataException {
        validateFunctionName(fe.name);
        String functionName = fe.name;
        
        String[] paramTypes = functionParamTypes(fe);
        
        // More arguments than known parameter types is rejected; zero-argument functions like now
        // reject any argument.
        if (fe.arguments.size() > paramTypes.length) {
            throw ErrorFactory.create("SQL Exception", "The function {0} has too many inputs. Input a maximum of {1} inputs.", new Object[] {
            	fe.name,
            	paramTypes.length
            });
        }

        odata.append(functionName.toLowerCase() + "(");
        
	    for (int i = 0; i < fe.arguments.size(); i++) {
			if (i > 0) {
				odata.append(", ");
			}
			
	        if (fe.arguments.elementAt(i) instanceof FunctionExpression) {
                // expand inner functions, recursively
	        	odata.append(appendFunction(new StringBuilder(), (FunctionExpression)fe.arguments.elementAt(i), context, parameters, navigationInfo));
	        } else if (fe.arguments.elementAt(i) instanceof ColumnExpression) {
	            // append the column path
	        	odata.append(mapColumnPath(((ColumnExpression)fe.arguments.elementAt(i)).name, getColumnRows(context, ((ColumnExpression)fe.arguments.elementAt(i)).name), navigationInfo));
	        } else if (fe.arguments.elementAt(i) instanceof FilterOperand) {
	    		// get the raw string value
	            String filterValue = "";
	            FilterOperand operand = (FilterOperand)fe.arguments.elementAt(i);
	            String filterType = "";
	            
	        	if (operand.isParameter()) {
	                // lookup the parameter value
	        		filterValue = operandValue(operand, parameters);
	        	} else {
	                // format the inlined literal value
	                filterValue = operand.value;
	        	}
	            // The position's expected type drives validation and quoting, e.g. a non-numeric
	            // literal in substring's second slot (edm.int) throws.
	            filterValue = formatLiteral(filterValue, paramTypes[i], "");
	            odata.append(filterValue);
	        }
	    }
	    
	    odata.append(")");
	    return odata.toString();
	}
	
	/**
	 * Case-insensitive allow-list; any other function name raises an SQL exception before anything
	 * is written.
	 */
	private static void validateFunctionName(String functionName) throws DataException {
        String name = functionName.toLowerCase();
        
        if (name.equals("substringof")
        	|| name.equals("endswith")
        	|| name.equals("startswith")
        	|| name.equals("isof")
        	) {
        	// ok
        } else if (name.equals("length") 
        	|| name.equals("indexof")
        	|| name.equals("day")
        	|| name.equals("hour")
        	|| name.equals("minute")
        	|| name.equals("month")
        	|| name.equals("second")
        	|| name.equals("year")
        	) {
        	// ok
        } else if (name.equals("replace")
       		|| name.equals("substring")
       		|| name.equals("tolower")
       		|| name.equals("toupper")
       		|| name.equals("trim")
       		|| name.equals("concat")
    		) {
       		// ok
        } else if (name.equals("round") 
       		|| name.equals("floor")
       		|| name.equals("ceiling")
       		) {
       		// ok
        } else if (name.equals("fractionalseconds")
        	|| name.equals("totaloffsetminutes")
       		|| name.equals("date")
       		|| name.equals("now")
       		|| name.equals("mindatetime")
       		|| name.equals("maxdatetime")
            ) {
       		// ok
        } else if (name.equals("cast")) {
       		// ok
        } else if (name.equals("geo.distance")
        	|| name.equals("geo.length")
        	|| name.equals("geo.intersects")
       		) {
       		// ok
        } else if (name.equals("totalseconds")
        	|| name.equals("time")
       		|| name.equals("contains")
        	) {
       		// ok
        } else {
            throw ErrorFactory.create("SQL Exception", "The function {0} is not a recognized OData function.", new Object[] { name });
        }
	}
	
	/**
	 * Maps a query column name to the OData path of the first matching metadata row, turning the
	 * first dot into a slash; names with no matching row come back unchanged.
	 */
	private String mapColumnPath(String columnName, List<MetadataRow> columnRows, Hashtable navigationInfo) throws DataException {
		String columnPath = columnName;
		
		String path = "";
		for (MetadataRow r : columnRows) {
			if (r.getProperty("ColumnName") != null && NameUtil.namesMatch(r.getProperty("ColumnName"), columnPath)) {
				columnPath = r.getProperty("other:int_ColumnName");
				if (StringUtil.isNullOrEmpty(columnPath)) {
					columnPath = r.getProperty("columnname");
				}

				if (columnPath.contains(".")) {
					columnPath = columnPath.substring(0, columnPath.indexOf(".")) + "/" + columnPath.substring(columnPath.indexOf(".") + 1, columnPath.length());
				}
				
				break;
			}
		}
		
		// handle related entities / columns
		if (!StringUtil.isNullOrEmpty(path)) {
			columnPath = path + "/" + columnPath;
		}
		
		return columnPath;
	}
	
	/**
	 * Looks the parameter up by operand text; a missing parameter, a null value or a null list all
	 * yield "".
	 */
	private static String operandValue(FilterOperand operand, List<ParameterEntry> parameters) throws DataException {
		String value = "";

		if (operand.isParameter() && parameters != null) {
			ParameterEntry param = ListUtil.findByName(parameters, operand.value);
			if (param != null && param.value != null) {
				value = "" + param.value;
			}
		}
		
		return value;
    }
	
	/**
	 * Lower-cased Edm type of the first matching row, falling back to the type derived from
	 * systemdatatype; "" when no row matches.
	 */
	private String columnType(String columnName, List<MetadataRow> columnRows, Hashtable navigationInfo) throws DataException {
    	String type = "";
		for (MetadataRow r : columnRows) {
			if (r.getProperty("ColumnName") != null && NameUtil.namesMatch(r.getProperty("ColumnName"), columnName)) {
				String dataType = r.getProperty("other:DataSourceDataType");
				if (StringUtil.isNullOrEmpty(dataType)) {
					dataType = BaseOperation.toEdmType(r.getProperty("systemdatatype")); //edm metadata doesn't always expose systemdatatype
				}
				type = dataType.toLowerCase();
				break;
			}
		}
    	return type;
    }

    /**
     * Expected type per argument position, used both for the argument-count check and for literal
     * formatting; zero-argument and unlisted names get an empty array.
     */
    private String[] functionParamTypes(FunctionExpression fe) throws DataException {
        String[] types = new String[] { };
        String functionName = fe.name.toLowerCase();
    	
        if (functionName.equals("now")
        	|| functionName.equals("maxdatetime")
        	|| functionName.equals("mindatetime")
        	) {
        	// no params
        } else if (functionName.equals("length")
           	|| functionName.equals("tolower")
           	|| functionName.equals("toupper")
           	|| functionName.equals("trim")
           	) {
           	types = new String[] { "edm.string" };
        } else if (functionName.equals("substringof")
           	|| functionName.equals("startswith")
           	|| functionName.equals("indexof")
           	|| functionName.equals("endswith")
        	|| functionName.equals("contains")
        	|| functionName.equals("concat")
           	) {
           	types = new String[] { "edm.string", "edm.string" };
        } else if (functionName.equals("replace")) {
           	types = new String[] { "edm.string", "edm.string", "edm.string" };
        } else if (functionName.equals("substring")) {
           	types = new String[] { "edm.string", "edm.int", "edm.int" };
        } else if (functionName.equals("day")
           	|| functionName.equals("hour")
           	|| functionName.equals("minute")
           	|| functionName.equals("month")
           	|| functionName.equals("second")
           	|| functionName.equals("year")
           	|| functionName.equals("fractionalseconds")
           	|| functionName.equals("totaloffsetminutes")
           	|| functionName.equals("date")
           	|| functionName.equals("time")
           	) {
           	// Date-part functions take edm.datetimeoffset on v4 and edm.datetime before, matching
           	// formatLiteral's per-version date formats.
           	if (odataVersion >= 4.0) {
           		types = new String[] { "edm.datetimeoffset" };
           	} else {
           		types = new String[] { "edm.datetime" };
           	}
        } else if (functionName.equals("round")
           	|| functionName.equals("floor")
           	|| functionName.equals("ceiling")
           	) {
           	types = new String[] { "edm.double" };
        } else if (functionName.equals("isof")
        	|| functionName.equals("cast")
           	) {
           	types = new String[] { "expression, type" };
        } else if (functionName.equals("totalseconds")) {
           	types = new String[] { "edm.duration" };
        } else if (functionName.equals("geo.distance")
        	|| functionName.equals("geo.intersects")
           	) {
           	types = new String[] { "edm.geometrypoint", "edm.geometrypoint" };
        } else if (functionName.equals("geo.length")) {
           	types = new String[] { "edm.geometrylinestring" };
        }
    	
    	return types;
    }

    /**
     * Type of a function's result, used to format the literal it is compared with; names not
     * listed default to edm.string.
     */
    private String functionReturnType(FunctionExpression fe, QueryContext context, Hashtable navigationInfo) throws DataException {    	
        String functionName = fe.name.toLowerCase();
    	
        // string functions
        String functionType = "edm.string";
        if (functionName.equals("substringof")
           	|| functionName.equals("endswith")
           	|| functionName.equals("startswith")
            || functionName.equals("isof")
            || functionName.equals("contains")
            || functionName.equals("geo.intersects")
            ) {
           	functionType = "edm.boolean";
        } else if (functionName.equals("length")
          	|| functionName.equals("indexof")
          	|| functionName.equals("day")
          	|| functionName.equals("hour")
          	|| functionName.equals("minute")
          	|| functionName.equals("month")
          	|| functionName.equals("second")
          	|| functionName.equals("year")
			|| functionName.equals("totaloffsetminutes")
          	) {
          	functionType = "edm.int";
        } else if (functionName.equals("replace")
          	|| functionName.equals("substring")
          	|| functionName.equals("tolower")
          	|| functionName.equals("toupper")
          	|| functionName.equals("trim")
          	|| functionName.equals("concat")
          	) {
          	functionType = "edm.string";
        } else if (functionName.equals("totalseconds")
         	|| functionName.equals("fractionalseconds")
           	) {
           	functionType = "edm.decimal";
        } else if (functionName.equals("geo.distance")
        	|| functionName.equals("geo.length")
          	) {
          	functionType = "edm.double";
        } else if (functionName.equals("date")) {
          	functionType = "edm.date";
        } else if (functionName.equals("now")
        	|| functionName.equals("maxdatetime")
        	|| functionName.equals("mindatetime")
         	) {
          	functionType = "edm.datetimeoffset";
        } else if (functionName.equals("time")
          	) {
          	functionType = "edm.timeofday";
        } else if (functionName.equals("round")
           	|| functionName.equals("floor")
           	|| functionName.equals("ceiling")
          	) {
        	// Rounding keeps the first column argument's type when it is edm.double or
        	// edm.decimal, e.g. round(Price) with Price edm.decimal stays edm.decimal, while
        	// edm.int32 becomes edm.double.
        	if (fe.arguments.size() > 0 && fe.arguments.elementAt(0) instanceof ColumnExpression) {
				functionType = columnType(((ColumnExpression)fe.arguments.elementAt(0)).name, getColumnRows(context, ((ColumnExpression)fe.arguments.elementAt(0)).name), navigationInfo);
			}
        	if (!functionType.equals("edm.double") && !functionType.equals("edm.decimal")) {
        		functionType = "edm.double";
        	}
        }
    	
    	return functionType;
    }

    /**
     * OData string literals escape a quote by doubling it, e.g. O'Brien becomes O''Brien; null
     * passes through.
     */
    private static String escapeLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
    }

    private String formatLiteral(String filterValue, String functionType, String values) throws DataException {
		// A values prefix bypasses all type handling: prefix Ns and value Red give Ns'Red'.
		if (!StringUtil.isNullOrEmpty(values)) {
			filterValue = values + "'" + escapeLiteral(filterValue) + "'";
		} else {
			// Numbers, booleans and guids go into the filter unquoted (on OData 3 with a suffix,
			// a guid quoted), so their value must be one such literal.
			if (functionType.matches("edm\\.(int|int16|int32|int64|byte|sbyte|boolean|guid|decimal|double|single|float)")
				&& !filterValue.matches("(?i)null|true|false|[-+]?(\\d+\\.?\\d*|\\.\\d+)(e[-+]?\\d+)?|\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}")) {
				// Accepted forms are null, true, false, numbers such as -1.5e3 or .5, and
				// 8-4-4-4-12 hex groups, all case-insensitive; anything else is refused before it
				// could alter the filter text.
				throw ErrorFactory.create("SQL Exception", "The value {0} is not a literal of the type {1}.", new Object[] { filterValue, functionType });
			}
			// Version 4 writes numbers and guids bare and quotes strings; version 3 adds the
			// type-prefixed and suffixed forms below, e.g. 12.5 as edm.decimal is 12.5 on v4 and
			// 12.5m on v3.
			if (odataVersion >= 4.0) {
				if (functionType.equals("edm.date")) {
					// xsd:date - YYYY-MM-DD
					filterValue = StringUtil.formatDate(filterValue, "", "yyyy-MM-dd");
				} else if (functionType.equals("edm.datetimeoffset")) {
					// xsd:dateTime - YYYY-MM-DDThh:mm:ss.sss+hh:mm
					filterValue = StringUtil.formatDate(filterValue, "", "yyyy-MM-dd'T'HH:mm:sszzz");
				} else if (functionType.equals("edm.timeofday")) {
					// xsd:time - hh:mm:ss.sss
					filterValue = StringUtil.formatDate(filterValue, "", "HH:mm:ss");
				} else if (functionType.equals("edm.binary")) {
					filterValue = "binary" + "'" + escapeLiteral(filterValue) + "'";
				} else if (functionType.equals("edm.duration")) {
					filterValue = "duration" + "'" + escapeLiteral(filterValue) + "'";
				}  else if (functionType.equals("edm.string")) {
					filterValue = "'" + escapeLiteral(filterValue) + "'";
				}
			} else {
				// ensure type prefix, i.e. "datetime", is included with the string value
				if (functionType.equals("edm.datetime")) {
					// xsd:dateTime - YYYY-MM-DDThh:mm:ss.sss
					filterValue = "datetime" + "'" + StringUtil.formatDate(filterValue, "", "yyyy-MM-dd'T'HH:mm:ss") + "'";
				} else if (functionType.equals("edm.datetimeoffset")) {
					// xsd:dateTime - YYYY-MM-DDThh:mm:ss.sss+hh:mm
					filterValue = "datetimeoffset" + "'" + StringUtil.formatDate(filterValue, "", "yyyy-MM-dd'T'HH:mm:sszzz") + "'";
				} else if (functionType.equals("edm.time")) {
					// xsd:time - hh:mm:ss.sss
					filterValue = "time" + "'" + StringUtil.formatDate(filterValue, "", "HH:mm:ss") + "'";
				} else if (functionType.equals("edm.guid")) {
					filterValue = "guid" + "'" + escapeLiteral(filterValue) + "'";
				} else if (functionType.equals("edm.int64")) {
					filterValue = filterValue + "l";
				} else if (functionType.equals("edm.decimal")) {
					filterValue = filterValue + "m";
				} else if (functionType.equals("edm.double")) {
					filterValue = filterValue + "d";
				} else if (functionType.equals("edm.single") || functionType.equals("edm.float")) {
					filterValue = filterValue + "f";
				} else if (functionType.equals("edm.binary")) {
					filterValue = "binary" + "'" + escapeLiteral(filterValue) + "'";
				}  else if (functionType.equals("edm.string")) {
					filterValue = "'" + escapeLiteral(filterValue) + "'";
				}
			}
		}
		
    	return filterValue;
    }

    /**
     * Recursively removes pseudo-column comparisons below AND nodes, collapsing an AND whose side
     * vanished, e.g. Filter = 'x' AND Price > 5 leaves Price > 5 and records Filter. Other binary
     * nodes go to simplify() as they are, so pseudo-columns under OR stay in the tree. Returns
     * null when nothing is left.
     */
    private FilterNode simplifyFilter(FilterNode source) throws DataException {
        if (source == null) {
			return null;
		}
        if (source instanceof BinaryFilterNode) {
        	BinaryFilterNode bfn = (BinaryFilterNode) source;
            if (bfn.operator == LogicalOperator.And) {
                FilterNode leftSimplified = simplifyFilter(bfn.left);
                FilterNode rightSimplified = simplifyFilter(bfn.right);
                if (leftSimplified == null) {
                    return rightSimplified; // left is null, return right
                } else if (rightSimplified == null) {
                    return leftSimplified; // right is null, return left
                } else {
                    return new BinaryFilterNode(LogicalOperator.And, leftSimplified, rightSimplified);
                }
            }
            return source.simplify();
        }
        
        // check for ignored options
        ComparisonNode p = (ComparisonNode)source;
		String optionName = p.leftOperand.value;
		
		boolean isIgnoredOption = false;
		for (int j = 0; j < ignoredOptions.length; j++) {
			if (optionName.equalsIgnoreCase(ignoredOptions[j])) {
				isIgnoredOption = true;
				break;
			}
		}
    	if (isIgnoredOption) {
    		// save off the value for the processor
    		ignoredValues.put(optionName, p.rightOperand.value);
    		return null;
    	}
    	
        return source.simplify();
    }
    
    protected EntityRef parseEntity(String entityName) throws DataException {
    	// The expand flag does not change how the entity is parsed.
    	return parseEntity(entityName, false);
    }
    
	private EntityRef parseEntity(String entityName, boolean isExpand) throws DataException {
		// Takes the last two dot-separated segments, e.g. "ns.Orders.Items" gives Orders and
		// Items, so the name needs at least two segments.
		String[] parts = splitEntityPath(entityName);
		
		// resolve the entity alias, if any
		String entitySet = findKeyByValue(parts[0], aliases);
		
		EntityRef reference = new EntityRef();
		// Only entitySet and entityPath are filled; the other EntityRef fields keep their
		// defaults.
		reference.entitySet = entitySet;
		reference.entityPath = parts[1];
		return reference;
	}
	
	/** Get the alias from a hash table when you only know the value, reversing the order of the key/value */
	private static String findKeyByValue(String tableName, Hashtable<String, String> aliasHash) throws DataException {
		String key = tableName;
		for (Enumeration<String> e = aliasHash.keys(); e.hasMoreElements(); ) {
		    String k = e.nextElement();
		    String v = aliasHash.get(k);
		    if (v.equalsIgnoreCase(tableName)) {
		    	key = k;
		    	break;
		    }
		}
		return key;
	}
	
	/**
	 * For each key of the given table, reads that key's rows from context.navigationRows and turns
	 * the first row's comma-separated navtables, navtargets and naviscollection into
	 * NavigationLink entries. Missing properties leave empty arrays.
	 */
	private void buildNavigationMap(QueryContext context, Hashtable<String, List<MetadataRow>> navigationInfoList) throws DataException {
		for (Enumeration<String> e = navigationInfoList.keys(); e.hasMoreElements(); ) {
		    String key = e.nextElement();
		    List<MetadataRow> navigationInfo = context.navigationRows.get(key);
		    
			String[] navTablesArr = {};
			String[] navTargetsArr = {};
			String[] navIsCollectionArr = {};
			for (MetadataRow row : navigationInfo) {
				// only the first row is read
				if (!StringUtil.isNullOrEmpty(row.getProperty("navtables"))) {
					navTablesArr = StringUtil.split(row.getProperty("navtables"), ",");
				}
				
				if (!StringUtil.isNullOrEmpty(row.getProperty("navtargets"))) {
					navTargetsArr = StringUtil.split(row.getProperty("navtargets"), ",");
				}
				
				if (!StringUtil.isNullOrEmpty(row.getProperty("naviscollection"))) {
					navIsCollectionArr = StringUtil.split(row.getProperty("naviscollection"), ",");
				}
				break;
			}
			
			// convert the navigation info to a hash table keyed by nav table
			Hashtable<String, NavigationLink> navigations = new Hashtable<String, NavigationLink>();
			
			// Tables and targets are paired by index, so links are built only when both lists have
			// the same length; otherwise an empty map is stored.
			if (navTablesArr.length == navTargetsArr.length) {
				for (int i = 0; i < navTablesArr.length; i++) {
					NavigationLink nl = new NavigationLink();
					nl.name = navTablesArr[i];
					nl.target = navTargetsArr[i];
					
					// A link with no collection entry at its index keeps the default of true.
					if (navIsCollectionArr.length > i) {
						nl.isCollection = StringUtil.toBoolean(navIsCollectionArr[i], true);
					}
					navigations.put(nl.name, nl);
				}
			}
			
			// save the navigation infos for later processes
			navigationInfos.put(key, navigations);
		}
	}
	
	private String[] splitEntityPath(String str) throws DataException {
		String[] arr = new String[] { };
		if (str != null) {
			String[] parts = StringUtil.split(str, ".");
			int size = parts.length;
			arr = new String[] {
				parts[size - 2],
				parts[size - 1]
			};
		}
		return arr;
	}
	
	/**
	 * Parsed entity reference; parseEntity sets entitySet to the alias-resolved table and
	 * entityPath to the last segment.
	 */
	protected class EntityRef {
		public String entityName;
		public String entityType;
		public String entitySet;
		public String entityPath;
		public boolean isResolved;
	}
	
	/**
	 * One navigation property: its name, the target it resolves to, and whether it is a
	 * collection, which defaults to true.
	 */
	class NavigationLink {
		public String name;
		public boolean isCollection = true;
		public String target;
	}
	
	class ColumnInfo {
		public String columnName;
		public String dataType;
		public String sourceColumn;
		public boolean isKey = false;
		public boolean isNullable = false;
		public boolean isCollection = false;
	}
}
