-- AUDIT was never learnt, so this query passes through to the live database.
SELECT * FROM AUDIT;
